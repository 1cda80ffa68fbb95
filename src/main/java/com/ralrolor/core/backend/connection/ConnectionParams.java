/*
 * Holds the VNC address and the SSH server details as fixed values, while the SSH password stays
 * mutable. The password is not a constructor argument, so it is null until setSshPassword is
 * called, which lets it be filled in after the other details are known.
 */
package com.ralrolor.core.backend.connection;

/**
 * The VNC host to reach and the SSH server to tunnel through, as the SSH tunnel service uses them.
 */
public class ConnectionParams {

    private final String hostName;
    private final int portNumber;
    private final boolean useSsh;
    private final String sshHostName;
    private final int sshPortNumber;
    private final String sshUserName;
    private String sshPassword;

    public ConnectionParams(String hostName, int portNumber, boolean useSsh, String sshHostName,
                            int sshPortNumber, String sshUserName) {
        this.hostName = hostName;
        this.portNumber = portNumber;
        this.useSsh = useSsh;
        this.sshHostName = sshHostName;
        this.sshPortNumber = sshPortNumber;
        this.sshUserName = sshUserName;
    }

    public String getHostName() {
        return hostName;
    }

    public int getPortNumber() {
        return portNumber;
    }

    public String getSshHostName() {
        return sshHostName;
    }

    public int getSshPortNumber() {
        return sshPortNumber;
    }

    public String getSshUserName() {
        return sshUserName;
    }

    public String getSshPassword() {
        return sshPassword;
    }

    /**
     * The only setter; every other field is final.
     */
    public void setSshPassword(String sshPassword) {
        this.sshPassword = sshPassword;
    }
}
