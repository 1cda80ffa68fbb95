/*
 * The constructor picks a free display number, starts Xvnc with loopback-only options, and waits
 * until both its RFB port and its X socket exist. x runs client programs against that display, and
 * close stops the server. isOpen and waitFor are also used by the other test utilities.
 */
package com.ralrolor.testutil;

import android.os.Looper;

import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * A real VNC server (Debian's Xvnc) on loopback for one test class, and the waits a test of the
 * running app needs.
 */
public class Xvnc implements AutoCloseable {

	public final int display;
	public final int port;
	private final Process process;

	/**
	 * Starts Xvnc 320x240 at depth 24 on a free display; args are added to its command line
	 * (default security: None).
	 */
	public Xvnc(String... args) throws Exception {
		int d = 20;
		// Starting from 20, a display is taken only if it has no X socket, no lock file and
		// nothing listening on 5900 plus its number.
		while (new File("/tmp/.X11-unix/X" + d).exists() || new File("/tmp/.X" + d + "-lock").exists()
				|| isOpen(5900 + d)) {
			d++;
		}
		display = d;
		port = 5900 + d;
		List<String> cmd = new ArrayList<>(Arrays.asList("Xvnc", ":" + d, "-geometry", "320x240",
				"-depth", "24", "-localhost", "-rfbport", "" + port, "-nolisten", "tcp"));
		// The check is on the joined arguments, so any argument containing the text -SecurityTypes
		// suppresses the default None.
		if (!String.join(" ", args).contains("-SecurityTypes")) {
			cmd.addAll(Arrays.asList("-SecurityTypes", "None"));
		}
		cmd.addAll(Arrays.asList(args));
		process = new ProcessBuilder(cmd).redirectErrorStream(true)
				.redirectOutput(new File("target/xvnc-" + d + ".log")).start();
		long end = System.currentTimeMillis() + 15000;
		// The X socket is awaited too, since the clients that x runs connect through it.
		while (!isOpen(port) || !new File("/tmp/.X11-unix/X" + d).exists()) {
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException("Xvnc did not start on " + port);
			}
			Thread.sleep(100);
		}
	}

	/** Runs an X client (xsetroot, xdotool ...) against this server's display and returns its output. */
	public String x(String... cmd) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		pb.environment().put("DISPLAY", ":" + display);
		Process p = pb.start();
		String out = new String(p.getInputStream().readAllBytes());
		// The wait's outcome and the exit status are ignored; only the trimmed output is returned.
		p.waitFor(30, TimeUnit.SECONDS);
		return out.trim();
	}

	@Override
	public void close() throws Exception {
		process.destroy();
		process.waitFor(10, TimeUnit.SECONDS);
	}

	public static boolean isOpen(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Runs the main looper until the condition holds; fails after timeoutMs. */
	public static void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			// The looper is idled before each check, so even a condition that is already true runs
			// posted main-thread work once. A timeout of 0 still allows one check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
