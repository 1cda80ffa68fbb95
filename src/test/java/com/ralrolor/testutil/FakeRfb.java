/*
 * Binds a loopback socket on a free port, and an acceptor thread gives each connection its own
 * session thread. That thread runs the script on data streams and closes the socket when the
 * script returns or throws. Scripts combine the static helpers in protocol order: version, then
 * the security exchange, then serverInit. All threads are daemons.
 */
package com.ralrolor.testutil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A scripted RFB server on loopback, for what a real Xvnc can't be made to say (other protocol
 * versions, security types, a dropped session). Each connection runs the script on its own
 * thread.
 */
public class FakeRfb implements AutoCloseable {

	public interface Script {
		void run(DataInputStream in, DataOutputStream out) throws Exception;
	}

	public final int port;
	private final ServerSocket server;

	public FakeRfb(Script script) throws IOException {
		// Port 0 asks the system for a free port, which is read back into port.
		server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		port = server.getLocalPort();
		Thread acceptor = new Thread(() -> {
			// After close, accept throws and this check ends the loop; sessions already running go
			// on.
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					Thread session = new Thread(() -> {
						try (Socket c = s) {
							script.run(new DataInputStream(c.getInputStream()),
									new DataOutputStream(c.getOutputStream()));
						} catch (Exception e) {
							// the client went away
						}
					});
					session.setDaemon(true);
					session.start();
				} catch (IOException e) {
					// closed
				}
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** Sends the version, reads the client's answer (12 bytes) and returns it. */
	public static String version(DataInputStream in, DataOutputStream out, String version)
			throws IOException {
		out.write(version.getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
		// An RFB version message is 12 bytes, so readFully waits for all of it.
		byte[] answer = new byte[12];
		in.readFully(answer);
		return new String(answer, StandardCharsets.ISO_8859_1);
	}

	/** Reads ClientInit and sends ServerInit: w x h, 32 bpp true colour, the name. */
	public static void serverInit(DataInputStream in, DataOutputStream out, int w, int h,
			String name) throws IOException {
		in.readByte();
		out.writeShort(w);
		out.writeShort(h);
		// The pixel format is depth 24, little-endian and true colour, with channel maxima 255 and
		// shifts 16, 8 and 0, followed by three padding bytes.
		out.write(new byte[] { 32, 24, 0, 1, 0, (byte) 255, 0, (byte) 255, 0, (byte) 255, 16, 8, 0,
				0, 0, 0 });
		byte[] n = name.getBytes(StandardCharsets.UTF_8);
		out.writeInt(n.length);
		out.write(n);
		out.flush();
	}

	/** A 3.8 handshake with security None up to ServerInit. */
	public static void handshake38(DataInputStream in, DataOutputStream out, int w, int h)
			throws IOException {
		version(in, out, "RFB 003.008\n");
		// A list of one security type, 1 (None). After the client's choice byte, a SecurityResult
		// of 0 means success.
		out.write(new byte[] { 1, 1 });
		out.flush();
		in.readByte();
		out.writeInt(0);
		serverInit(in, out, w, h, "fake");
	}

	/** Reads one client message, skips its body and returns its type. */
	public static int readMessage(DataInputStream in) throws IOException {
		int type = in.readUnsignedByte();
		// These are the body bytes after the type byte, indexed by type; a type above 6 throws
		// ArrayIndexOutOfBoundsException.
		int[] sizes = { 19, 0, 1, 9, 7, 5, 3 };
		in.readFully(new byte[sizes[type]]);
		// Type 2 ends with a 16-bit count of 4-byte entries, so a count of 3 skips 12 more bytes.
		// Type 6 ends with a 32-bit text length.
		if (type == 2) {
			in.readFully(new byte[4 * in.readUnsignedShort()]);
		} else if (type == 6) {
			in.readFully(new byte[in.readInt()]);
		}
		return type;
	}

	@Override
	public void close() throws IOException {
		server.close();
	}
}
