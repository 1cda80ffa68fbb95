/*
 * Each accepted client gets its own connection to the target and two daemon pump threads, one per
 * direction. Closing the link stops new connections only and leaves open ones running.
 */
package com.ralrolor.testutil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A slow link on loopback: forwards each connection to 127.0.0.1:target, passing what the server
 * sends on in 8-byte pieces 1 ms apart (about 8 kB/s); the other way goes at full speed.
 */
public class SlowLink implements AutoCloseable {

	public final int port;
	private final ServerSocket server;

	public SlowLink(final int target) throws Exception {
		server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		port = server.getLocalPort();
		daemon(() -> {
			while (true) {
				Socket client = server.accept();
				Socket remote = new Socket("127.0.0.1", target);
				// Without Nagle's delay, each 8-byte write leaves at once instead of being
				// gathered.
				client.setTcpNoDelay(true);
				daemon(() -> pump(client.getInputStream(), remote.getOutputStream(), 4096, 0));
				daemon(() -> pump(remote.getInputStream(), client.getOutputStream(), 8, 1));
			}
		});
	}

	private static void pump(InputStream in, OutputStream out, int piece, long pause) throws Exception {
		byte[] buf = new byte[piece];
		// The pause runs after every write, and the loop ends at end of stream. Closing a socket's
		// output stream closes that socket, which makes the other pump's read fail too.
		for (int n; (n = in.read(buf)) > 0; Thread.sleep(pause)) {
			out.write(buf, 0, n);
			out.flush();
		}
		out.close();
	}

	private interface Job {
		void run() throws Exception;
	}

	private static void daemon(Job job) {
		Thread t = new Thread(() -> {
			try {
				job.run();
			} catch (Exception e) {
				// the link or its server socket was closed
			}
		});
		t.setDaemon(true);
		t.start();
	}

	@Override
	public void close() throws Exception {
		server.close();
	}
}
