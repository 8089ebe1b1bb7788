/*
 * Stand-in for libsu's com.topjohnwu.superuser.Shell (the root-shell library, served by no
 * registry reachable here), written from this app's calls in RootServiceBridge only: the
 * enableVerboseLogging flag, getCachedShell(), isAlive(), waitAndClose(long, TimeUnit),
 * rootAccess() and EXECUTOR. The shell is a real process started as "su" through the PATH (on a
 * host without root, a script that runs /bin/sh); root access means that this shell started and
 * answered the commands it was given.
 */
package com.topjohnwu.superuser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class Shell {

	public static boolean enableVerboseLogging = false;

	public static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

	private static Shell cached = null;

	private final Process process;
	private final OutputStream stdin;
	private final BufferedReader stdout;
	private boolean root = false;

	private Shell(Process process) {
		this.process = process;
		this.stdin = process.getOutputStream();
		this.stdout = new BufferedReader(new InputStreamReader(process.getInputStream()));
	}

	/** The main shell, or null when none has been opened yet. */
	public static synchronized Shell getCachedShell() {
		return cached;
	}

	/** Opens the main shell through su when needed and tells whether it runs the commands given. */
	public static synchronized boolean rootAccess() {
		if (cached == null || !cached.isAlive()) {
			cached = null;
			try {
				cached = new Shell(new ProcessBuilder("su").redirectErrorStream(true).start());
				cached.root = "0".equals(cached.run("echo 0"));
			} catch (IOException e) {
				return false;
			}
		}
		return cached.root;
	}

	/** Runs one command line and returns its last output line, null if the shell is gone. */
	private synchronized String run(String cmd) throws IOException {
		String end = "--end-" + System.nanoTime() + "--";
		stdin.write((cmd + "\necho " + end + "\n").getBytes());
		stdin.flush();
		String last = null;
		String line;
		while ((line = stdout.readLine()) != null) {
			if (line.equals(end)) return last;
			last = line;
		}
		return null;
	}

	public boolean isAlive() {
		return process.isAlive();
	}

	/** Asks the shell to exit, waits up to the timeout and then ends it. */
	public synchronized void waitAndClose(long timeout, TimeUnit unit) throws IOException, InterruptedException {
		try {
			stdin.write("exit\n".getBytes());
			stdin.flush();
		} catch (IOException e) {}
		if (!process.waitFor(timeout, unit)) process.destroy();
		synchronized (Shell.class) {
			if (cached == this) cached = null;
		}
	}
}
