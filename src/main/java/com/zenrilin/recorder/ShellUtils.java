/*
 * Runs shell commands as child processes and feeds their stdout and stderr, line by line, to
 * LineProcessor callbacks on two StreamReaderThreads. A StopNotifier lets the calling thread block
 * until both readers reach the end of their stream or a processor forces an early stop. The
 * one-shot helpers start a process and wait, then close stdin, destroy the process and join the
 * readers. PersistentShell instead keeps one shell open and frames each batch of commands with
 * echoed marker lines, so that batch's output can be cut out of a shared line cache.
 */
package com.zenrilin.recorder;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class ShellUtils {
	
	public static interface LineProcessor {
		void onLine(String line, StopNotifier signaler);
	}
	
	/**
	 * Counts completion signals and wakes the thread that created it once waitCount is reached. It
	 * must therefore be built on the thread that later calls await.
	 */
	public static class StopNotifier {
		private Thread recentThread;
		private int waitCount;
		private volatile int signalCount;
		
		public StopNotifier(int waitCount) {
			recentThread = Thread.currentThread();
			this.waitCount = waitCount;
			signalCount = 0;
		}		
		/**
		 * A normal signal adds one, and an overruling signal jumps straight to waitCount. For
		 * example, with waitCount 2, two readers each signalling false at the end of their stream
		 * reach 2 and interrupt the waiter, while a single signal(true) does so at once. Signals
		 * after the count is reached are ignored.
		 */
		public synchronized void signal(boolean overrule) {
			if (signalCount < waitCount) {
				if (overrule) {
					signalCount = waitCount;
				} else {
					signalCount++;
				}
				if (signalCount >= waitCount) {
					if (recentThread.isAlive()) {
						recentThread.interrupt();
					}
				}
			}
		}
		/**
		 * Returns when the count is reached or the waiting thread is dead. If signal ran before
		 * the sleep, the pending interrupt makes the sleep throw at once, so no wakeup is lost.
		 */
		public void await() {
			while (signalCount < waitCount) {
				if (!recentThread.isAlive()) {
					break;
				}				
				// Sleeps until signal() interrupts the waiting thread.
				try {Thread.sleep(10000000);} catch(Exception e){}
			}
			// Clears the interrupt flag left by signal, so later blocking calls on this thread are
			// not cut short.
			synchronized (this) {
				Thread.interrupted();
			}
		}
	}
	
	/**
	 * Fallback su locations, tried in order when exec of plain su fails.
	 */
	private static final String[] SU_PATHS = new String[] {
		"/sbin/su", 
		"/system/bin/su", 
		"/system/xbin/su", 
		"/system/sd/bin/su", 
		"/system/sd/xbin/su", 
		"/su/su", 
		"/su/bin/su", 
		"/su/xbin/su", 
		"/data/bin/su", 
		"/data/xbin/su",
		"/data/local/bin/su",
		"/data/local/xbin/su"
	};
	
	/**
	 * Reads one stream line by line into a processor, or just drains it when the processor is
	 * null. When it ends, it signals the notifier with false.
	 */
	private static class StreamReaderThread extends Thread {
		
		private InputStream input;
		private LineProcessor lineProcessor;
		private StopNotifier stopNotifier;
		private volatile boolean stopped;
		
		public StreamReaderThread(InputStream instream, LineProcessor processor, StopNotifier stopNotifier) {
			input = instream;
			this.lineProcessor = processor;
			this.stopNotifier = stopNotifier;
			stopped = false;
		}
		
		/**
		 * The flag is checked between lines, so the thread stops after the line in progress.
		 */
		public void stopReading() {
			stopped = true;
			this.interrupt();
		}

		public void run() {
			if (input != null) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(input));
				try {
					while(!stopped) {
						String next = null;
						try {
							next = reader.readLine();
						} catch(Exception e) {break;}
						if (next == null) break;
						if (lineProcessor != null) {
							lineProcessor.onLine(next, stopNotifier);
						}
					}
				} catch (Exception e){}
				try {reader.close();} catch (Exception e) {}
			}
			// Signals whether the loop ended by end of stream, a read error, a processor exception
			// or stopReading, so the waiter is counted down in every case.
			if (stopNotifier != null) {
				stopNotifier.signal(false);
			}
		}
	}
	
	public static int execWithOutput(boolean asRootShell, String cmdLine, ArrayList<String> outLines, int maxLines) {
		return execCommandsCollect(asRootShell, new String[] {cmdLine}, outLines, maxLines);
	}
	
	public static int execCommands(
		boolean asRootShell, 
		String[] cmdArray, 
		LineProcessor outProcessor, 
		LineProcessor errProcessor) {
		
		int rc = -1;

		String openCmd = asRootShell ? "su" : "sh";

		StopNotifier stopNotifier = null;
		Process process = null;
		boolean invalid = false;
		try {
			process = Runtime.getRuntime().exec(openCmd);
		} catch (Exception e) {
			invalid = true;
		}
		
		// Each existing path is tried in turn until one starts; a path that exists but fails to
		// exec moves on to the next.
		if (invalid && asRootShell) {			
			for (int i = 0; i< SU_PATHS.length; i++) {
				if (new File(SU_PATHS[i]).exists()) {
					invalid =  true;
					try {
						process = Runtime.getRuntime().exec(SU_PATHS[i]);
						invalid = false;
					} catch (Exception e) {}
					if (!invalid) break;
				}
			}
		}

		if (!invalid) {			
			
			DataOutputStream rootShell = null;
			StreamReaderThread outThread = null;
			StreamReaderThread errThread = null;

			try {				

				// The notifier is created only when a processor consumes output. With no
				// processors, the call simply waits for the process exit code.
				if (outProcessor != null || errProcessor != null) {
					stopNotifier = new StopNotifier(2);
				}

				rootShell = new DataOutputStream(process.getOutputStream());

				outThread = new StreamReaderThread(process.getInputStream(), outProcessor, stopNotifier);
				errThread = new StreamReaderThread(process.getErrorStream(), errProcessor, stopNotifier);
				outThread.start();
				errThread.start();

				// Commands are written one per line to the shell's stdin, skipping null entries.
				// An exit follows, so the shell ends after the last command.
				for (int i = 0; i < cmdArray.length; i++) {
					if (cmdArray[i] != null) {
						rootShell.writeBytes(cmdArray[i]);
						rootShell.writeBytes("\n");
						rootShell.flush();
					}
				}
				rootShell.writeBytes("exit\n");
				rootShell.flush();

				if (stopNotifier == null) {
					rc = process.waitFor();
				} else {
					// With processors the result is 0 whatever the exit status, because the wait
					// ends on reader completion or an overrule rather than on waitFor.
					stopNotifier.await();
					rc = 0;
					outThread.stopReading();
					errThread.stopReading();
				}

			} catch (Exception e) {}
			
			if (rootShell != null) {
				try { rootShell.close(); } catch (Exception e) {}
			}
			if (process != null) {
				try { process.destroy(); } catch (Exception e) {}
			}
			if (outThread != null) {
				try { outThread.join(); } catch (Exception e) {}
			}
			if (errThread != null) {
				try { errThread.join(); } catch (Exception e) {}
			}
		}
		return rc;
	}
	
	/**
	 * Collects stdout and stderr lines into one list, with the lock serialising the two reader
	 * threads that add to it. A limit of 0 means no cap. Otherwise, for example with limit 3, the
	 * fourth line forces a stop through signal(true) and is not stored. A null collector leaves
	 * both processors null, so the exit code is returned.
	 */
	public static int execCommandsCollect(boolean asRootShell, final String[] cmdArray, final ArrayList<String> collector, final int limit) {
		
		final Object lock = new Object(); 
		
		final LineProcessor lineListener = (collector==null) ? null :
		new LineProcessor() {
			@Override
			public void onLine(String input, ShellUtils.StopNotifier stopNotifier) {
				synchronized(lock) {
					if (limit == 0 || collector.size() < limit) {
						collector.add(input);
					} else if (stopNotifier != null) {
						stopNotifier.signal(true);
					}
				}
			}
		};

		return execCommands(asRootShell, cmdArray, lineListener, lineListener);
	}

	/**
	 * Works like execCommands, but runs cmdLine directly as the process and writes nothing to its
	 * stdin.
	 */
	public static int execSingle(final String cmdLine, LineProcessor outProcessor, LineProcessor errProcessor) {
		
		int rc = -1;
		StreamReaderThread outThread = null;
		StreamReaderThread errThread = null;
		DataOutputStream rootShell = null;
		Process process = null;		
		StopNotifier stopNotifier = null;
		
		try {
			if (outProcessor != null || errProcessor != null) {
				stopNotifier = new StopNotifier(2);
			}

			process = Runtime.getRuntime().exec(cmdLine);
			rootShell = new DataOutputStream(process.getOutputStream());

			outThread = new StreamReaderThread(process.getInputStream(), outProcessor, stopNotifier);
			errThread = new StreamReaderThread(process.getErrorStream(), errProcessor, stopNotifier);
	
			outThread.start();
			errThread.start();

			if (stopNotifier == null) {
				rc = process.waitFor();
			} else {
				stopNotifier.await();
				rc = 0;
				outThread.stopReading();
				errThread.stopReading();
				rc = 0;
			}

		} catch (Exception e) {}
		
		if (rootShell != null) {
			try { rootShell.close(); } catch (Exception e) {}
		}
		if (process != null) {
			try { process.destroy(); } catch (Exception e) {}
		}
		if (outThread != null) {
			try { outThread.join(); } catch (Exception e) {}
		}
		if (errThread != null) {
			try { errThread.join(); } catch (Exception e) {}
		}
		
		return rc;
	}
	
	public static int execCollect(final String cmdLine, final ArrayList<String> collector, final int limit) {

		final Object lock = new Object(); 
		final LineProcessor lineListener = (collector==null) ? null :
		new LineProcessor() {
			@Override
			public void onLine(String input, ShellUtils.StopNotifier stopNotifier) {
				synchronized(lock) {
					if (limit == 0 || collector.size() < limit) {
						collector.add(input);
					} else if (stopNotifier != null) {
						stopNotifier.signal(true);
					}
				}
			}
		};

		return execSingle(cmdLine, lineListener, lineListener);
	}

	/**
	 * Output is read and discarded. Returns the exit code, or -1 on any exception.
	 */
	public static int execAndWait(String cmdLine) {
		int result = -1;
		try {
			Process proc = Runtime.getRuntime().exec(cmdLine);
			StreamReaderThread outDrain = new StreamReaderThread(proc.getInputStream(), null, null);
			StreamReaderThread errDrain = new StreamReaderThread(proc.getErrorStream(), null, null);
			outDrain.start();
			errDrain.start();
			result = proc.waitFor();
			proc.destroy();
		} catch (Exception e) {}
		return result;
	}
	
	/**
	 * Keeps one sh or su process alive on a background thread. Both of its streams feed
	 * cacheLines, capped at maxCacheLines, and runAll extracts each batch's output from there.
	 */
	public static class PersistentShell {
		/**
		 * Suffixed with the class load time, so the markers are unlikely to occur in real command
		 * output.
		 */
		public static final String START_TOKEN = "1234aBCd5678EfgH" + System.currentTimeMillis();
		public static final String END_TOKEN = "9876IjkL5432MnoP" + System.currentTimeMillis();
		/**
		 * END_TOKEN repeated to at least 4096 characters; when echoed as the closing marker, it
		 * still contains END_TOKEN.
		 */
		private static String padding = null;
		
		private int maxCacheLines = 0;
		private ArrayList<String> cacheLines = new ArrayList<String>();
		private Thread thread = null;
		private Process process = null;
		private DataOutputStream stdin = null;
		private StreamReaderThread outReader = null;
		private StreamReaderThread errReader = null;
		private final Object lock = new Object();
		
		public ArrayList<String> getCache(){
			return cacheLines;
		}
		
		private LineProcessor lineListener = new LineProcessor() {
			
			@Override
			public void onLine(String input, StopNotifier stopNotifier) {
				synchronized (lock) {
					// Lines beyond the limit are ignored.
					if (cacheLines.size() < maxCacheLines) {
						cacheLines.add(input);
					}
				}
			}
		};
		
		public boolean isRunning() {
			Thread current = thread;
			return current != null && current.isAlive();
		}
		
		public void exitShell() {
			if (stdin != null) {
				try {
					stdin.writeBytes("exit\n");
					stdin.flush();
				} catch (Exception e) {
				}
			}
		}
		
		/**
		 * If a shell is already running, returns true and keeps the old cache limit. Otherwise it
		 * starts the shell thread and polls every 200 ms, at most 100 times (about 20 s), until
		 * stdin is set or the thread has ended. It returns false when stdin never appeared.
		 */
		public boolean start(final boolean asRootShell, int limit) {			
			
			boolean ok = true;
			
			if (padding == null) {
				StringBuilder sb = new StringBuilder(4096 + 64);
				while (sb.length() < 4096) sb.append(END_TOKEN);
				padding = sb.toString();
			}			
			
			if (!isRunning()) {
				
				maxCacheLines = limit;
			
				Runnable runnable = new Runnable() {
					
					@Override
					public void run() {
						
						boolean abort = false;
						
						{
							AppUtils.setHighPriority();
						}
												
						String openCmd = asRootShell ? "su" : "sh";
						
						try {
							process = Runtime.getRuntime().exec(openCmd);
						} catch (Exception e) {
							abort = true;
						}
						
						if (abort && asRootShell) {							
							for (int i = 0; i < SU_PATHS.length; i++) {
								if (new File(SU_PATHS[i]).exists()) {
									try {
										process = Runtime.getRuntime().exec(SU_PATHS[i]);
										abort = false;
									} catch (Exception e) {}
									// Only the first existing su binary is tried.
									break;
								}
							}
						}
						
						if (!abort) {
							try {
								stdin = new DataOutputStream(process.getOutputStream());
								outReader = new StreamReaderThread(process.getInputStream(), lineListener, null);
								errReader = new StreamReaderThread(process.getErrorStream(), lineListener, null);
								outReader.start();
								errReader.start();								
								process.waitFor();
							} catch (Exception e) {}
							if (stdin != null) {
								try {stdin.close();} catch (Exception e) {}
							}
							if (outReader != null) {
								try {outReader.join();} catch (Exception e) {}

							}
							if (errReader != null) {
								try {errReader.join();} catch (Exception e) {}
							}
							try {process.destroy();} catch (Exception e) {}
						}
						// Resetting these makes isRunning() false, so start can launch a new
						// shell.
						stdin = null;
						outReader = null;
						errReader = null;
						process = null;
						thread = null;
					}
				};
				thread = new Thread(runnable);
				thread.start();
				
				for (int i = 0; i < 100; i++) {
					if (thread == null) break;
					if (stdin != null) break;
					try {Thread.sleep(200);} catch (Exception e) {}
				}
				
				if (stdin == null) ok = false;
			}
			return ok;
		}
		
		public boolean runCommand(String cmdLine, ArrayList<String> result, int timeoutSeconds) {			

			return runAll(new String[] {cmdLine}, result, timeoutSeconds);
		}

		/**
		 * Synchronized so that batches never interleave in the cache. Without a result list, the
		 * commands are written and true is returned at once. With one, the output between the
		 * start marker and the padded end marker is copied out, skipping marker lines. Returns
		 * false on timeout, when the shell is not running, or when the cache cap drops the end
		 * marker.
		 */
		public synchronized boolean runAll(String[] cmdLines, ArrayList<String> result, int timeoutSeconds) {
			
			synchronized (lock) {
				cacheLines.clear();
			}
			if (result != null) result.clear();
			
			boolean ok = false;
			
			if (cmdLines != null && cmdLines.length > 0 && isRunning()) {
			
				// The output of the commands is framed by echoed start and end markers.
				String script = "";
				if (result != null) script = "echo " + START_TOKEN + "\n";
				for (String next : cmdLines) {
					if (next!= null && next.length() > 0) {
						script += next + "\n";
					}
				}
				if (result != null) script += "echo " + padding + "\n";
								
				try {
					
					stdin.writeBytes(script);
					stdin.flush();
					
					if (result != null) {
						int runStartIndex = -1;
						int runEndIndex = -1;
						int currentCacheSize = 0;
						// Polls every 200 ms, timeoutSeconds*5 times; for example, 10 s gives 50
						// polls.
						for (int i = 0; i < timeoutSeconds * 5; i++) {
							synchronized (lock) {
							currentCacheSize = cacheLines.size();
							if (runStartIndex < 0) {
								// Searches from the newest line back to find the latest start
								// marker. The end marker is then searched forward from just after
								// it.
								for (int n = currentCacheSize - 1; n >= 0; n--) {
									String s = cacheLines.get(n);
									if (s.contains(START_TOKEN)) {
										runStartIndex = n;
										break;
									}
								}
							}
							if (runStartIndex < 0) {
							} else {
								for (int n = runStartIndex + 1; n < currentCacheSize; n++) {
									String s = cacheLines.get(n);
									if (s.contains(END_TOKEN)) {
										runEndIndex = n;
										break;
									}
								}
							}
							if (runStartIndex >= 0 && runEndIndex > runStartIndex) {
								break;
							}
							}
							try {Thread.sleep(1000/5);} catch (Exception e) {}
						}
						synchronized (lock) {
						if (runStartIndex < 0 || runEndIndex <= runStartIndex) {
						} else if (runEndIndex >= cacheLines.size()) {
						} else {
							for (int i = runStartIndex + 1; i < runEndIndex; i++) {
								String next = cacheLines.get(i);
								if (!next.contains(START_TOKEN) && !next.contains(END_TOKEN)) {
									result.add(next);
								}
							}
							ok = true;
						}
						}
					} else {
						ok = true;
					}
					
				} catch (Exception e) {
				}
			}
			return ok;
		}
	}
}
