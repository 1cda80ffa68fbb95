/*
 * The constructor prepares the test user, a free port and a per-port directory with sshd_config,
 * makes a host key and starts sshd. It returns only once sshd accepts connections. changeHostKey
 * stops the process, swaps the key and starts again on the same port and config, and close kills
 * sshd with its session children. All output goes to sshd.log, which log reads back.
 */
package com.ralrolor.testutil;

import java.io.File;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * A real SSH server (Debian's sshd) on loopback for one test class: its own config and RSA host
 * key under target/, password login for a local user made for the tests, TCP forwarding on, and
 * the older algorithms the app's SSH library speaks (ssh-rsa host keys, group14-sha1 key
 * exchange), which OpenSSH no longer offers by default.
 */
public class Sshd implements AutoCloseable {

	public static final String USER = "rrtunnel";
	public static final String PASSWORD = "tunnel-pw";

	public final int port;
	private final File dir;
	private Process process;

	public Sshd() throws Exception {
		// id fails for an unknown user, so useradd runs only once per machine. The user gets no
		// home and a nologin shell.
		run("sh", "-c", "id " + USER + " >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin " + USER);
		run("sh", "-c", "echo " + USER + ":" + PASSWORD + " | chpasswd");
		// sshd refuses to start without its privilege separation directory.
		new File("/run/sshd").mkdirs();
		// Binds port 0 to learn a free port and releases it at once, so sshd can bind it.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		dir = new File("target/sshd-" + port).getAbsoluteFile();
		dir.mkdirs();
		try (PrintWriter w = new PrintWriter(new File(dir, "sshd_config"))) {
			w.println("ListenAddress 127.0.0.1");
			w.println("Port " + port);
			w.println("HostKey " + new File(dir, "host_key"));
			w.println("PidFile none");
			w.println("UsePAM no");
			w.println("PasswordAuthentication yes");
			w.println("KbdInteractiveAuthentication no");
			w.println("PubkeyAuthentication no");
			w.println("AllowTcpForwarding yes");
			w.println("AllowUsers " + USER);
			w.println("HostKeyAlgorithms +ssh-rsa");
			w.println("KexAlgorithms +diffie-hellman-group14-sha1");
		}
		newHostKey();
		start();
	}

	/** Restarts the server on the same port with a freshly made host key. */
	public void changeHostKey() throws Exception {
		close();
		newHostKey();
		start();
	}

	/** What the server has logged so far (logins, disconnects). */
	public String log() throws Exception {
		return new String(Files.readAllBytes(new File(dir, "sshd.log").toPath()));
	}

	private void newHostKey() throws Exception {
		// Old key files are removed first, as ssh-keygen asks before overwriting an existing file.
		new File(dir, "host_key").delete();
		new File(dir, "host_key.pub").delete();
		run("ssh-keygen", "-q", "-t", "rsa", "-b", "2048", "-N", "", "-f", new File(dir, "host_key").getPath());
	}

	private void start() throws Exception {
		// -D keeps sshd in the foreground so Process tracks it, and -e sends its log to stderr,
		// which is appended to sshd.log across restarts.
		process = new ProcessBuilder("/usr/sbin/sshd", "-D", "-e", "-f", new File(dir, "sshd_config").getPath())
				.redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(dir, "sshd.log"))).start();
		long end = System.currentTimeMillis() + 15000;
		while (!Xvnc.isOpen(port)) {
			if (System.currentTimeMillis() > end || !process.isAlive()) {
				throw new IllegalStateException("sshd did not start on " + port + ": " + log());
			}
			Thread.sleep(100);
		}
	}

	private static void run(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// All output is read before waitFor, so a process that writes a lot cannot stall on a full
		// pipe. If waitFor times out, exitValue is never called.
		String out = new String(p.getInputStream().readAllBytes());
		if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) {
			throw new IllegalStateException(String.join(" ", cmd) + ": " + out);
		}
	}

	@Override
	public void close() throws Exception {
		// Session children are destroyed first, since stopping the listening sshd alone would
		// leave them running.
		process.descendants().forEach(ProcessHandle::destroy);
		process.destroy();
		process.waitFor(10, TimeUnit.SECONDS);
	}
}
