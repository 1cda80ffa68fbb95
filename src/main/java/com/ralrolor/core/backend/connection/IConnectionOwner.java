package com.ralrolor.core.backend.connection;

/**
 * An inheritable interface that makes a class capable to hold and work with Connection object.
 */
public interface IConnectionOwner {

    /**
     * Deprecated.
     * @param connection
     */
    @Deprecated
    void setConnection(Connection connection);

}
