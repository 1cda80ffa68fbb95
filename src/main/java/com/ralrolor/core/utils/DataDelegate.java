/*
 * Holds program-wide state as static fields: the current connection's parameters, premium and demo
 * flags, price details, and preference key strings. The static initializer calls toDefault once
 * when the class loads, so name, host, port, mode and password start from known defaults. Calling
 * toDefault again resets only those five fields; every other field keeps whatever value it was
 * last given.
 */
package com.ralrolor.core.utils;

import com.ralrolor.core.backend.ViewerMode;
import com.ralrolor.core.backend.connection.Connection;
import com.ralrolor.core.backend.connection.ImageQuality;

abstract public class DataDelegate {

    public static int target_group;

    public static String lastView;
    public static final String CONNECTIONS_VIEW = "connections";
    public static final String DESKTOP_VIEW = "desktop";
    
    public static int port;
    
    /**
     * Starts at -1, which lies outside the 0–65535 TCP port range, unlike port, which starts at
     * Connection.DEFAULT_PORT_NUMBER.
     */
    public static int sshPort = -1;
    
    public static int dpi;

    public static String currentConnectionID;

    public static boolean premium;

    public static boolean promoUser = false;

    public static String appendix;
    public static String canBuyHere;
    public static double priceInUSD=3.99;
    public static String price;
    
    public static boolean testAccount=false;

    public static final String LAST_ASKED_ABOUT_COPY_PASTE = "last_time_asked_about_copy_paste";

    // tags for preferences to store status of demo
    public static final String ACCEPTED_DEMO = "suggest-low-demo";
    public static final String ACCEPTED_DEMO_START_TIMESTAMP = "accepted-demo-start-timestamp";
    public static final String RAN_ONCE = "ran-once-flag";

    public static final String ACCEPTED_SSH_DEMO = "accepted-ssh-demo";
    public static boolean acceptedDemo = false;
    public static boolean expiredDemo = false;
    public static boolean acceptedSSHDemo = false;
    public static boolean expiredSSHDemo = false;
    
    public static long startTime=0;
    public static boolean doNotProposePRO=false;

    // flags for demo suggestion and acceptance within the current session
    public static boolean suggestedDemoInThisSession = false;
    public static boolean acceptedDemoInThisSession = false;

    public static final String SSH_SUCCESS_SESSIONS = "ssh-success-sessions";
    
    public static String host;
    public static String password;
    public static String name;
    public static int mode;
    public static ImageQuality currentImageQuality = ImageQuality.AUTO_QUALITY;
    
    public final static String REMOTE_RIPPLE_TAG = "Remote Ripple";
    
    public static boolean shouldDeleteConnection = false;
    
    public static boolean desktopIsShown = false;

    // ================= Handling data =====================
    // Resets the connection parameters to their defaults.
    public static void toDefault() {
        name = "";
        host = "";
        port = Connection.DEFAULT_PORT_NUMBER;
        mode = ViewerMode.BASIC_MODE;
        // Name and host reset to empty strings but password to null, so code reading password
        // after a reset must handle null.
        password = null;
    }


    static {
        // Runs once on class initialization, so the connection fields hold their defaults before
        // any static access.
        toDefault();
    }
}
