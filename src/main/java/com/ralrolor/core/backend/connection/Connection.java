package com.ralrolor.core.backend.connection;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.support.v4.content.LocalBroadcastManager;
import android.text.ClipboardManager;
import android.util.Log;

import com.ralrolor.core.R;
import com.ralrolor.core.SettingsChangedEvent;
import com.ralrolor.core.backend.ClipboardControllerImpl;
import com.ralrolor.core.backend.storage.ConnectionItemSettings;
import com.ralrolor.core.utils.DataDelegate;
import com.ralrolor.core.utils.Utils;
import com.ralrolor.exceptions.AuthenticationFailedException;
import com.ralrolor.exceptions.ClosedConnectionException;
import com.ralrolor.exceptions.CouldNotConnectException;
import com.ralrolor.exceptions.FatalException;
import com.ralrolor.exceptions.TransportException;
import com.ralrolor.exceptions.UnsupportedProtocolVersionException;
import com.ralrolor.exceptions.UnsupportedSecurityTypeException;
import com.ralrolor.rfb.IRepaintController;
import com.ralrolor.rfb.IRequestString;
import com.ralrolor.rfb.IRfbSessionListener;
import com.ralrolor.rfb.client.KeyEventMessage;
import com.ralrolor.rfb.client.PointerEventMessage;
import com.ralrolor.rfb.encoding.EncodingType;
import com.ralrolor.rfb.protocol.Protocol;
import com.ralrolor.rfb.protocol.ProtocolSettings;
import com.ralrolor.transport.BaudrateMeter;
import com.ralrolor.transport.Transport;

import java.io.IOException;
import java.net.Socket;
import java.util.Locale;

public class Connection implements Runnable {
    /**
     * Connection properties
     */
    public final static String DEFAULT_HOST_NAME = "";
    /**
     * 5900 is the standard RFB port for display :0, used when no other port is configured.
     */
    public final static int DEFAULT_PORT_NUMBER = 5900;

    /**
     * Mouse pointer events
     */
    private final static byte BUTTON_RELEASED = 0;
    /**
     * Each button owns one bit, so a mask can combine them: BUTTON_LEFT | BUTTON_RIGHT is 5. Wheel
     * up and down follow the RFB convention of buttons 4 and 5, and are sent as short presses.
     */
    public final static byte BUTTON_LEFT = 1;
    public final static byte BUTTON_MIDDLE = 1 << 1;
    public final static byte BUTTON_RIGHT = 1 << 2;
    public final static byte WHEEL_UP = 1 << 3;
    public final static byte WHEEL_DOWN = 1 << 4;


    /**
     * Preferred values of colour quality
     */
    public final static int AUTO_QUALITY = 882;
    public final static int LOW_QUALITY= 6;
    public final static int MEDIUM_QUALITY = 16;
    public final static int HIGH_QUALITY = 24;

    /**
     * SSH port
     */
    public final static int DEFAULT_SSH_PORT = 22;

    /**
     * Stores current connection settings.
     */
    private final ConnectionItemSettings connectionItemSettings;

    /**
     * Provides the password when required.
     */
    private final IRequestString passwordRetriever;

    /**
     * Protocol-related objects
     */
    private final IRepaintController repaintController;
    private final IRfbSessionListener rfbSessionListener;
    private ProtocolSettings settings;
    /**
     * Null until run() creates it, and again after stop(). Methods that check it do nothing
     * between those points.
     */
    private Protocol workingProtocol;

    /**
     * The resources object that stores strings.
     */
    private Resources resources;

    /**
     * Master mouse position itself
     */
    private short x;
    private short y;

    /**
     * Current state of mouse buttons.
     * This is a bit mask. To get particular button state apply appropriate mask: BUTTON_LEFT, BUTTON_MIDDLE, etc.
     */
    private byte mouseEvent = BUTTON_RELEASED;

    /**
     * The associated socket.
     */
    private Socket workingSocket;

    /**
     * Null until the handshake succeeds. It is created disabled, matching the clipboard transfer
     * setting.
     */
    private ClipboardControllerImpl clipboardController;

    private ClipboardManager clipboardManager;

    /**
     * Packages all the parameters needed for running a new connection.
     * @param connectionItemSettings
     * @param passwordRetriever
     * @param repaintController
     * @param rfbSessionListener
     * @param clipboardManager
     * @param context
     */
    public Connection(ConnectionItemSettings connectionItemSettings, IRequestString passwordRetriever,
                      IRepaintController repaintController, IRfbSessionListener rfbSessionListener, ClipboardManager clipboardManager,
                      Context context) {
        // Nothing connects here. The network work starts only when run() executes.
        this.connectionItemSettings = connectionItemSettings;
        this.passwordRetriever = passwordRetriever;
        this.repaintController = repaintController;
        this.rfbSessionListener = rfbSessionListener;
        resources = context.getResources();
        this.context = context;
        this.clipboardManager = clipboardManager;
    }

    /**
     * Starts a new connection. Must be called from a non-GUI thread.
     */
    @Override
    public void run() {
        //Asks the JVM to collect unused objects before connecting.
        System.gc();

        try {
            String host;
            int port;
            //When tunneling is enabled, use loopback address and known SSH port.
            if(connectionItemSettings.isUseSsh()) {

                host = "localhost";
                port = DataDelegate.sshPort;
            }
            //Or work directly with the pre-configured host and port.
            else {

                host = connectionItemSettings.getHost();
                port = connectionItemSettings.getPort();
            }

            workingSocket = connectToHost(host, port);
            // Disables Nagle's algorithm, so small pointer and key messages go out at once instead
            // of waiting to be batched.
            workingSocket.setTcpNoDelay(true);

            if (workingSocket == null) {
                rfbSessionListener.rfbSessionStopped("Socket is null!");
                throw new ClosedConnectionException(new Throwable("Could not create Socket!"));
            }

            Transport transport = new Transport(workingSocket);
            // The same meter is shared by the transport and the protocol, so kBPS() reports
            // traffic measured on this socket.
            BaudrateMeter baudrateMeter = new BaudrateMeter();
            transport.setBaudrateMeter(baudrateMeter);

            // Starts from the defaults, and the stored item settings then override individual
            // values.
            settings = ProtocolSettings.getDefaultSettings();
            if (connectionItemSettings != null) {

                // Records the chosen quality globally before the session starts.
                DataDelegate.currentImageQuality = connectionItemSettings.getImageQuality();

                settings.setColorDepth(connectionItemSettings.getImageQuality().getColorDepth());
                // The JPEG level is 6 in both cases, and only the sign follows the quality mode:
                // HIGH_QUALITY gives 6, LOW_QUALITY gives -6.
                settings.setJpegQuality(connectionItemSettings.getImageQuality().isAllowJpeg() ? 6 : -6);
                settings.setAllowCopyRect(connectionItemSettings.isCopyRect());

                //Clipboard transfer is disabled.
                settings.setAllowClipboardTransfer(false);

                //Falls back to TIGHT when the stored encoder id is unknown.
                int encode = connectionItemSettings.getEncoder();
                EncodingType encodeType;
                try {
                    encodeType = EncodingType.byId(encode);
                } catch (IllegalArgumentException e) {
                    Log.e("RemoteRipple. EncodingType.byId()", "was id=" + encode + "; will id=" +
                            EncodingType.TIGHT);
                    encodeType = EncodingType.TIGHT;
                }
                settings.setPreferredEncoding(encodeType);
            }

            workingProtocol = new Protocol(transport, passwordRetriever, settings);
            workingProtocol.setBaudrateMeter(baudrateMeter);

            // Blocks until protocol negotiation and authentication finish. Its failures land in
            // the catch blocks below.
            workingProtocol.handshake();

            //application language as a suggestion for clipboard decoding
            String lang = Locale.getDefault().getLanguage();
            clipboardController = new ClipboardControllerImpl(workingProtocol, clipboardManager,
                    lang);
            clipboardController.setEnabled(false);
            // Registered only after the handshake, so later changes to these settings reach the
            // live session.
            settings.addListener(workingProtocol);

            //Ensures that nobody messed with workingProtocol in handshake().
            if (workingProtocol == null)
                throw new ClosedConnectionException(new Throwable(
                        resources.getString(R.string.connection_closed_exception)));

            //Stops the session when there is not enough memory for the desktop
            //Allow up to 80% of the heap
            long maxMemory = Runtime.getRuntime().maxMemory() / 10 * 8;

            // Bytes of the RGB_565 bitmap, 2 a pixel: a 1920 x 1080 framebuffer gives 4147200.
            long desktopMemory = (workingProtocol.getFbWidth() * workingProtocol.getFbHeight()) * 2L;
            if(desktopMemory>maxMemory)
                throw new ClosedConnectionException(
                        new Throwable(resources.getString(R.string.out_of_memory)));

            //The very loop of reading server messages:
            workingProtocol.startNormalHandling(rfbSessionListener, repaintController,
                    clipboardController);

        } catch (UnsupportedProtocolVersionException e) {
            // Every catch ends the same way: it logs, then calls rfbSessionStopped with a message
            // built from the exception. The final Throwable catch keeps run() from propagating
            // anything. Specific types must stay above IOException and Throwable, since Java
            // rejects a catch made unreachable by an earlier supertype.
            Log.e("RemoteRipple. Connection", "UnsupportedProtocolVersionException");

            rfbSessionListener.rfbSessionStopped(Utils.generateExceptionString(e, resources));
        } catch (UnsupportedSecurityTypeException e) {
            Log.e("RemoteRipple. Connection", "UnsupportedSecurityTypeException");

            rfbSessionListener.rfbSessionStopped(Utils.generateExceptionString(e, resources));
        } catch(AuthenticationFailedException e) {
            Log.e("RemoteRipple. Connection", "AuthenticationFailedException");
            //Setting password to null so that it is asked again.
            DataDelegate.password=null;

            rfbSessionListener.rfbSessionStopped(Utils.generateExceptionString(e, resources));
        }
        catch (IllegalArgumentException e) {
            Log.e("RemoteRipple. Connection", "IllegalArgumentException");

            rfbSessionListener.rfbSessionStopped(Utils.generateExceptionString(e, resources));
        }
        catch (ClosedConnectionException e) {
            Log.e("RemoteRipple. Connection", "ClosedConnectionException");

            rfbSessionListener.rfbSessionStopped(Utils.generateExceptionString(e, resources));
        }
        catch (CouldNotConnectException e) {
            Log.e("RemoteRipple. Connection", "ClosedConnectionException");

            rfbSessionListener.rfbSessionStopped(Utils.generateExceptionString(e, resources));
        }
        catch (TransportException e) {
            Log.e("RemoteRipple. Connection", "TransportException");

            rfbSessionListener.rfbSessionStopped(Utils.generateExceptionString(e, resources));
        }
        catch (IOException e) {
            Log.e("RemoteRipple. Connection", "IOException");

            rfbSessionListener.rfbSessionStopped(Utils.generateExceptionString(e, resources));
        }
        catch(FatalException e) {
            Log.e("RemoteRipple. Connection", "FatalException");

            rfbSessionListener.rfbSessionStopped(Utils.generateExceptionString(e, resources));
        }
        catch(Throwable e) {

            Log.e("RemoteRipple. Connection", "Throwable");

            rfbSessionListener.rfbSessionStopped(Utils.generateExceptionString(e, resources));
        }

    }

    /**
     * Returns the current protocol settings.
     * @return
     */
    public ProtocolSettings getSettings() {
        return settings;
    }

    /**
     * An empty string before the handshake and after stop().
     */
    public String getRemoteDesktopName() {
        return workingProtocol != null ? workingProtocol.getRemoteDesktopName() : "";
    }

    public boolean isEnoughForProposePRO() {
        // False until a session has created the clipboard controller.
        return clipboardController != null && clipboardController.isEnoughForProposePRO();
    }

    public void updateClipboard() {

        // Does nothing before a session exists or when the local clipboard has no text.
        if (clipboardController != null) {
            if (clipboardManager != null && clipboardManager.getText() != null) {
                clipboardController.sendClipboardToServer(clipboardManager.getText());
            }
        }
    }

    /**
     * Does nothing.
     * @param settingsChangedEvent
     */
    public void updateSettings(SettingsChangedEvent settingsChangedEvent) {

    }

    /**
     * Set a new position of the remote mouse cursor.
     * Rectifies if the virtual mouse cursor goes beyond the screen size.
     * @param newX
     * @param newY
     * @return
     */
    public Point updateCoordinates(short newX, short newY) {

        // Holds how far the requested point overshot the framebuffer, and stays zero inside it.
        // With width 1024, newX 1030 gives x = 1024 and mouseDiff.x = -6, while newX -5 gives x =
        // 0 and mouseDiff.x = 5.
        Point mouseDiff = new Point();
        // Without a protocol, the stored position is left unchanged and a zero difference is
        // returned.
        if (workingProtocol != null) {

            x = newX;
            y = newY;

            //Directly change the visible position of the mouse.
            if(newX>workingProtocol.getFbWidth()) {

                mouseDiff.x = workingProtocol.getFbWidth() - newX;
                x = (short) (workingProtocol.getFbWidth());
            }
            else if(newX<0) {
                mouseDiff.x = -newX;
                x = 0;
            }

            if(newY>workingProtocol.getFbHeight()) {

                mouseDiff.y = workingProtocol.getFbHeight() - newY;
                y = (short) (workingProtocol.getFbHeight());
            }
            else if(newY<0) {
                mouseDiff.y = -newY;
                y = 0;
            }

            moveCursor();
        }

        return mouseDiff;
    }

    /**
     * Press a mouse button without wasting time on releasing it.
     *
     * @param mouseEvent
     */
    public void holdMouseButton(byte mouseEvent) {

        // Replaces the whole mask rather than adding to it. To hold two buttons, pass their
        // combined mask. The press is sent at the current position.
        this.mouseEvent = mouseEvent;
        moveCursor();
    }

    /**
     * Releases all held mouse buttons.
     */
    public void releaseHeldButtons() {

        // A zero mask tells the server that no button is pressed.
        mouseEvent = BUTTON_RELEASED;
        moveCursor();
    }

    /**
     * Imitates a short click of a mouse button.
     * @param mouseEvent Specifies the mouse button. Examples: BUTTON_LEFT, BUTTON_MIDDLE, BUTTON_RIGHT, etc.
     */
    public void click(byte mouseEvent) {

        // Must be called only while a session is active. Press and release are both sent at the
        // last stored position.
        workingProtocol.sendMessage(new PointerEventMessage(mouseEvent, x, y));
        workingProtocol.sendMessage(new PointerEventMessage(BUTTON_RELEASED, x, y));
    }

    /**
     * Stops the connection.
     */
    public void stop() {

        //Stopping the Protocol object
        if (workingProtocol != null) {
            // Clearing the reference turns the null-checked senders into no-ops after stopping.
            workingProtocol.cleanUpSession();
            workingProtocol=null;
        }

        //Stopping and closing the associated socket
        if ((workingSocket != null) && workingSocket.isConnected()) {

            // The "ssh-is-lost" broadcast is sent whenever a connected socket gets closed here,
            // whether or not tunneling was used.
            try {
                workingSocket.close();
            } catch (IOException e) {
                Log.e("RemoteRipple. Connection", "Tried to close socket: " + e.fillInStackTrace());
            }
            Log.d("Remote Ripple. Socket", "Closed right now!");

            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ssh-is-lost"));
        }
    }

    /**
     * Sends a desired pressed key code over the RFB protocol.
     * Activates and then releases updates to emulate button click
     * @param keyCode - As integer because of complex Unicode symbols
     */
    public void sendKeyPressed(int keyCode) {
        if (workingProtocol != null) {
            // Down then up, so the server sees one complete key stroke.
            workingProtocol.sendMessage(new KeyEventMessage(keyCode, true));
            workingProtocol.sendMessage(new KeyEventMessage(keyCode, false));
        }
    }

    /**
     * Sends a single key event.
     *
     * @param keyCode
     * @param downFlag
     */
    public void sendKey(int keyCode, boolean downFlag) {

        // Must be called only while a session is active.
        workingProtocol.sendMessage(new KeyEventMessage(keyCode, downFlag));
    }

    /**
     * Sends an update request in order to consider screen data as obsolete
     */
    public void sendRefresh() {
        workingProtocol.sendRefreshMessage();
    }

    /**
     * Returns the average transmission speed
     * @return kilobytes per second (i.e. kB/s), or -1 when there is no protocol
     */
    public int kBPS() {
        // Also -1 after stop(), because stop() clears the protocol.
        return workingProtocol == null ? -1 : workingProtocol.kBPS();
    }

    /**
     * Tells to the outer world what is the current connection settings
     * @return
     */
    public ConnectionItemSettings getConnectionItemSettings() {
        return connectionItemSettings;
    }

    /**
     * Imitates a movement of the pressured mouse cursor
     */
    private void moveCursor() {
        if(workingProtocol!=null) {
            workingProtocol.sendMessage(
                    new PointerEventMessage(mouseEvent, x, y));
        }
    }

    /**
     * Opens a socket to the given host and port.
     * @param host
     * @param port
     * @return
     */
    private Socket connectToHost(String host, int port) throws CouldNotConnectException {
        Socket sock = null;

        try {
            // Blocks until the connection is made. An unresolvable host is also an IOException, so
            // every failure reaches run() as CouldNotConnectException.
            sock = new Socket(host, port);
        } catch (IOException e) {
            Log.e("RemoteRipple. Connection", "Could not create a socket!");
            throw new CouldNotConnectException(e);
        }
        return sock;
    }

    private Context context;

}
