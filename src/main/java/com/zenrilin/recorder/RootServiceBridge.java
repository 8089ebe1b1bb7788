/*
 * Holds the single process-wide link to a root service and wraps each of its remote calls.
 * bindService gets root through libsu and binds BBRootService, and RootServiceConnection stores
 * the returned interface and then configures it on a background thread. Every wrapper returns a
 * fixed default when no service is bound or the call throws. A RemoteException clears
 * remoteService, so later calls short-circuit until the next bind. All binding state is static and
 * guarded by bindLock.
 */
package com.zenrilin.recorder;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.topjohnwu.superuser.Shell;
import com.topjohnwu.superuser.ipc.RootService;

import java.util.concurrent.TimeUnit;

public class RootServiceBridge {	
	/**
	 * These are sent to the service only from sendLibPaths when a connection is made, so values
	 * set after connecting reach the service only on the next bind.
	 */
	public static String mp3LibName = null;
	public static String mp3LibPath1 = null;
	public static String mp3LibPath2 = null;
	public static String mp3LibPath3 = null;
	
	static { 
		Shell.enableVerboseLogging = false;
	}
	
	private final static Object bindLock = new Object();
	
	/**
	 * True from the start of a bind attempt until the connection callback, a failed root check or
	 * the end of a waited bind clears it.
	 */
	private static volatile boolean binding = false;
	
	private static volatile long bindStartTime = 0;
	
	private static volatile long bindEndTime = 0;
	
	/**
	 * Window after bindStartTime in which a pending bind blocks a new attempt, and in which
	 * bindService with wait=true polls.
	 */
	private static final int bindTimeoutMillis = 10 * 1000;
	
	private static volatile RecorderRootService remoteService = null;
	
	private static String serviceInfo = null;
	
	private static String shellState = null;
	
	private static RootServiceConnection connection = null;
	
	public static boolean bindService(Context context, boolean wait) {
		synchronized(bindLock) {
			// Binding is skipped only when a bound service reports 0 from getUid. With no service,
			// getUid returns -1, so a bind is attempted.
			if (getUid() != 0) {					
				// A second caller during a pending bind does not start another attempt unless the
				// first began more than 10 seconds ago. For example, a call 12 s after
				// bindStartTime restarts the attempt.
				if (!binding || (System.currentTimeMillis() - bindStartTime) > bindTimeoutMillis) {
					binding = true;
					bindStartTime = System.currentTimeMillis();
					bindEndTime = 0;

					Shell shell = Shell.getCachedShell();
					if (shell != null) {
						// A dead cached shell is closed so that Shell.rootAccess below gets a
						// fresh one.
						if (!shell.isAlive()) {
							try { shell.waitAndClose(3, TimeUnit.SECONDS); } catch (Exception e) {}
						}
					}
					boolean shellUp = Shell.rootAccess();			
					if (shellUp) {
						// The previous connection is unbound before the new one replaces it, so
						// only one connection object stays registered.
						if (connection != null) {
							RootService.unbind(connection);
						}
						connection = new RootServiceConnection();
						RootService.bind(
							new Intent(context, BBRootService.class),
							connection);
					} else {
						binding = false;
					}
					shellState = Shell.EXECUTOR.toString();
				}
			}
		}
		// Polls isReady every 200 ms until it returns true or 10 s have passed since
		// bindStartTime. It then clears binding itself in case no callback arrived.
		if (binding && wait) {
			while ((System.currentTimeMillis() - bindStartTime) <= bindTimeoutMillis) {
				boolean ready = isReady();
				if (ready) {
					break;
				}
				try { Thread.sleep(200); } catch (Exception e) {}
			}
			synchronized(bindLock) {
				binding = false;
			}
		}
		return isReady();	
	}
	
	public static int getServiceVersion() {
		int version = -1;
		if (remoteService != null) {
			try {
				version = remoteService.getSampleCount();
			} catch (RemoteException e) {
				remoteService = null;
			} catch (Exception e) {}
		}
		return version;
	}
	
	public static void stopService(Context context) {
		RootService.stop(new Intent(context, BBRootService.class));
	}
	
	private static int getRemoteStatus() {
		int status = -1;
		if (remoteService != null) {
			try {
				status = remoteService.getLastError();
			} catch (RemoteException e) {
				remoteService = null;
			} catch (Exception e) {}
		}
		return status;
	}
	
	public static int sendCommand(byte[]command, byte[]response) {
		int exitCode = -1;
		if (remoteService != null) {
			try {
				exitCode = remoteService.exchange(command, response);
			} catch (RemoteException e) {
				remoteService = null;
			} catch (Exception e) {
			}
		}		
		return exitCode;
	}
	
	public static int getRemoteCode() {
		int code = -1;
		if (remoteService != null) {
			try {
				code = remoteService.getVersion();
			} catch (RemoteException e) {
				remoteService = null;
			} catch (Exception e) {
			}
		}		
		return code;
	}
	
	public static int getPid() {
		int code = -1;
		if (remoteService != null) {
			try {
				code = remoteService.getStatus();
			} catch (RemoteException e) {
				remoteService = null;
			} catch (Exception e) {
			}
		}		
		return code;
	}
	
	public static int getRemotePid() {
		// Unlike the other wrappers, the fallback here is 888 rather than -1.
		int code = 888;
		if (remoteService != null) {
			try {
				code = remoteService.getUidForPid(android.os.Process.myPid());
			} catch (RemoteException e) {
				remoteService = null;
			} catch (Exception e) {
			}
		}		
		return code;
	}
	
	public static String describe() {
		// getPid and getUid are remote calls, so building this string can also clear
		// remoteService.
		return "BBR ** " + serviceInfo + " ** " + getPid() + ", " + getUid() + " ** (" + shellState + ") **";
	}
		
	public static int getUid() {
		int uid = -1;
		if (remoteService != null) {
			try {
				uid = remoteService.getRecorderState();
			} catch (RemoteException e) {
				remoteService = null;
			} catch (Exception e) {}
		}
		return uid;
	}
	
	private static void initServiceState() {
		if (remoteService != null) {
			sendLibPaths();
			// The distribute type and the status query run only when RecordService reports no
			// restarts, and the status result is discarded.
			if (RecordService.restartCount() == 0) {
				RecordService.setDistributeType3(AppUtils.isDistributeType3());
				getRemoteStatus();
			}
		}
	}
	
	public static boolean isReady() {
		boolean ready = false;
		if (remoteService != null) {
			try {
				ready = remoteService.isRooted();
			} catch (RemoteException e) {
				remoteService = null;
			} catch (Exception e) {}
		}
		return ready;
	}
	
	public static boolean isActive() {
		boolean active = false;
		if (remoteService != null) {
			try {
				active = remoteService.isReady();
			} catch (RemoteException e) {
				remoteService = null;
			} catch (Exception e) {}
		}
		return active;
	}
	
	public static boolean isBinding() {
		return binding;
	}
	
	public static void sendData(byte[] data) {
		if (remoteService != null) {
			try {
				remoteService.writeData(data);
			} catch (RemoteException e) {
				remoteService = null;
			} catch (Exception e) {}
		}
	}
	
	public static void sendDataWithFd(byte[] data, ParcelFileDescriptor fd) {
		if (remoteService != null) {
			try {
				remoteService.sendWithDescriptor(data, fd);
			} catch (RemoteException e) {
				remoteService = null;
			} catch (Exception e) {}
		}
	}
	
	public static int sendCommandWithFd(byte[]command, byte[]response, ParcelFileDescriptor fd) {
		int code = -1;
		if (remoteService != null) {
			try {
				code = remoteService.exchangeWithDescriptor(command, response, fd);
			} catch (RemoteException e) {
				remoteService = null;
			} catch (Exception e) {}
		}
		return code;
	}
	
	public static ParcelFileDescriptor openPipe(byte[] command, byte[] response) {
		ParcelFileDescriptor pfd = null;
		if (remoteService != null) {
			try {
				pfd = remoteService.openDescriptor(command, response);
			} catch (RemoteException e) {
				remoteService = null;
			} catch (Exception e) {}
		}
		return pfd;
	}
	
	/**
	 * Receives the results of RootService.bind, and each callback updates the shared static state
	 * under bindLock.
	 */
	private static class RootServiceConnection implements ServiceConnection {
		
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			synchronized(bindLock) {
				remoteService = RecorderRootService.Stub.asInterface(binder);
				binding = false;
				bindEndTime = System.currentTimeMillis();
			}
			// Configuration and the remote queries for serviceInfo run off the callback thread.
			// serviceInfo stays null until this finishes, and describe() prints it as null.
			new Thread(() -> {
				initServiceState();
				// dft is the bind duration in milliseconds; for example, stt 1000 and edt 1450
				// give 450.
				serviceInfo = 
					"pid=" + getPid() + ", uid=" + getUid() + 
					", stt=" + bindStartTime + 
					", edt=" + bindEndTime + 
					", dft=" + (bindEndTime - bindStartTime);			
			}).start();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			synchronized(bindLock) {
				// Clearing the interface makes every wrapper fall back to its default until the
				// next successful bind.
				remoteService = null;
				binding = false;
			}
		}
	}
	
	/**
	 * Packs the four static library fields into a Bundle under fixed keys, with null fields sent
	 * as null values. Returns the service's configure result, or -1.
	 */
	private static int sendLibPaths() {
		int paths = -1;
		if (remoteService != null) {
			try {
				Bundle bundle = new Bundle();
				bundle.putString("Mp3LibName", mp3LibName);
				bundle.putString("Mp3LibPath1", mp3LibPath1);
				bundle.putString("Mp3LibPath2", mp3LibPath2);
				bundle.putString("Mp3LibPath3", mp3LibPath3);
				paths = remoteService.configure(bundle);
			} catch (RemoteException e) {
				remoteService = null;
			} catch (Exception e) {}
		}
		return paths;
	}
	
	public static boolean setProcessGroup(int i) {
		boolean isRunning = false;
		if (remoteService != null) {
			try {
				isRunning = remoteService.isProcessInGroup(android.os.Process.myPid(), i);
			} catch (RemoteException e) {
				remoteService = null;
			} catch (Exception e) {}
		}
		return isRunning;
	}

	public static int startRecording(int clipFormat, int audioSource, int channelMask, int channelCount, int sampleRate, int audioEncoder, String fileName, ParcelFileDescriptor pfd) {
		int outcome = -1;
		if (remoteService != null) {
			try {
				outcome = remoteService.startRecording(clipFormat, audioSource, channelMask, channelCount, sampleRate, audioEncoder, fileName, pfd);
			} catch (RemoteException e) {
				remoteService = null;
			} catch (Exception e) {}
		}
		return outcome;
	}
}
