/*
 * Each handshake test starts a FakeRfb whose script plays the server on its own thread, connects a
 * Protocol with default settings over loopback, and checks what it reports afterwards. The script
 * passes what it read from the client back through the seen queue. take blocks, so the test thread
 * gets those values in order once the script has added them. The keysym test needs no server.
 */
package com.ralrolor.rfb.protocol;

import com.ralrolor.exceptions.UnsupportedProtocolVersionException;
import com.ralrolor.testutil.FakeRfb;
import com.ralrolor.transport.Transport;
import com.ralrolor.utils.Keymap;

import org.junit.Test;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Rules of the RFB handshake against a scripted server, and the keysyms typed characters map to.
 */
public class ProtocolTest {

	/** What the script saw, in order. */
	private final BlockingQueue<String> seen = new ArrayBlockingQueue<>(8);

	/**
	 * The client socket is closed even when handshake throws, and the server is closed before the
	 * exception leaves. The getters are therefore read on a Protocol whose connection is already
	 * gone.
	 */
	private Protocol handshake(FakeRfb.Script script, String password) throws Exception {
		try (FakeRfb server = new FakeRfb(script)) {
			Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.port);
			Protocol protocol = new Protocol(new Transport(socket), () -> password,
					ProtocolSettings.getDefaultSettings());
			try {
				protocol.handshake();
			} finally {
				socket.close();
			}
			return protocol;
		}
	}

	@Test
	public void versions33To38AreSpokenAndOthersRefused() throws Exception {
		// Each pair is the server's version and the client's expected answer: 3.5 falls back to
		// 3.3 and 3.889 to 3.8, and the others are echoed.
		String[][] cases = { { "RFB 003.003\n", "RFB 003.003\n" }, { "RFB 003.005\n", "RFB 003.003\n" },
				{ "RFB 003.007\n", "RFB 003.007\n" }, { "RFB 003.008\n", "RFB 003.008\n" },
				{ "RFB 003.889\n", "RFB 003.008\n" } };
		for (String[] c : cases) {
			Protocol protocol = handshake((in, out) -> {
				seen.add(FakeRfb.version(in, out, c[0]));
				// A 3.3 server sends its chosen type as a 4-byte value. From 3.7 on, it sends a
				// count and the type list (19 and 1) and then reads the client's one-byte pick.
				if (c[1].endsWith("3\n")) {
					out.writeInt(1); // 3.3: the server picks None
				} else {
					out.write(new byte[] { 2, 19, 1 });
					out.flush();
					seen.add("chose " + in.readByte());
					// Only 3.8 follows None with a SecurityResult.
					if (c[1].endsWith("8\n")) {
						out.writeInt(0);
					}
				}
				FakeRfb.serverInit(in, out, 640, 480, "desk " + c[0].trim());
			}, null);
			assertEquals(c[0], c[1], seen.take());
			if (!c[1].endsWith("3\n")) {
				assertEquals("chose 1", seen.take());
			}
			assertEquals(640, protocol.getFbWidth());
			assertEquals(480, protocol.getFbHeight());
			assertEquals("desk " + c[0].trim(), protocol.getRemoteDesktopName());
			// Only the 3.889 version counts as a Mac.
			assertEquals(c[0].contains("889"), protocol.isMac());
		}
		for (String version : new String[] { "RFB 004.000\n", "RFB 003.002\n", "HTTP/1.1 200" }) {
			try {
				handshake((in, out) -> {
					out.write(version.getBytes("ISO-8859-1"));
					out.flush();
					// Waits until the client drops the connection after refusing the version.
					in.read();
				}, null);
				fail(version);
			} catch (UnsupportedProtocolVersionException e) {
				assertTrue(e.getMessage(), e.getMessage().contains(version.trim()));
			}
		}
	}

	@Test
	public void vncAuthenticationAnswersTheChallengeWithDes() throws Exception {
		byte[] challenge = new byte[16];
		for (int i = 0; i < 16; i++) {
			challenge[i] = (byte) i;
		}
		// DES of the challenge with the password's first 8 bytes, each bit-reversed, as key
		// (computed with openssl).
		String expected = "adcd997f8e16fee575e973f93c2b62b4";
		// Only the first 8 bytes enter the key, so the 11-character password must give the same
		// response as the 8-character one.
		for (String password : new String[] { "secret12", "secret12345" }) {
			handshake((in, out) -> {
				FakeRfb.version(in, out, "RFB 003.008\n");
				out.write(new byte[] { 1, 2 });
				out.write(challenge);
				out.flush();
				in.readByte();
				byte[] response = new byte[16];
				in.readFully(response);
				// The response is zero-padded to 32 hex digits, so leading zero bytes survive the
				// BigInteger round trip.
				seen.add(String.format("%032x", new BigInteger(1, response)));
				out.writeInt(0);
				FakeRfb.serverInit(in, out, 1, 1, "");
			}, password);
			assertEquals(password, expected, seen.take());
		}
	}

	@Test
	public void typedCharactersMapToKeysyms() {
		assertEquals(0x61, Keymap.unicode2keysym('a'));
		assertEquals(0x20, Keymap.unicode2keysym(' '));
		assertEquals(0xe9, Keymap.unicode2keysym('\u00e9'));
		// Control characters map into the 0xff00 range, so a newline becomes 0xff0d rather than
		// 0x0a.
		assertEquals(0xff0d, Keymap.unicode2keysym('\n'));
		assertEquals(0xff08, Keymap.unicode2keysym('\b'));
		assertEquals(0xff09, Keymap.unicode2keysym('\t'));
		assertEquals(0xff1b, Keymap.unicode2keysym(0x1b));
		// Beyond Latin-1 the keysym is 0x01000000 plus the code point, so U+20AC gives 0x010020ac.
		assertEquals(0x010020ac, Keymap.unicode2keysym('\u20ac'));
		assertEquals(0x01000416, Keymap.unicode2keysym('\u0416'));
	}
}
