package com.zenrilin.recorder;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

/**
 * The root service's interface, written by hand in the form aidl gives (IInterface with a Binder
 * Stub). The service is bound in-process, so asInterface hands back the local object and no
 * Proxy is needed.
 */
public interface RecorderRootService extends IInterface {

	int getSampleCount() throws RemoteException;

	int getLastError() throws RemoteException;

	int exchange(byte[] command, byte[] response) throws RemoteException;

	int getVersion() throws RemoteException;

	int getStatus() throws RemoteException;

	int getUidForPid(int pid) throws RemoteException;

	int getRecorderState() throws RemoteException;

	boolean isRooted() throws RemoteException;

	boolean isReady() throws RemoteException;

	void writeData(byte[] data) throws RemoteException;

	void sendWithDescriptor(byte[] data, ParcelFileDescriptor pfd) throws RemoteException;

	int exchangeWithDescriptor(byte[] command, byte[] response, ParcelFileDescriptor pfd) throws RemoteException;

	ParcelFileDescriptor openDescriptor(byte[] command, byte[] response) throws RemoteException;

	int configure(Bundle bundle) throws RemoteException;

	boolean isProcessInGroup(int pid, int group) throws RemoteException;

	int startRecording(int clipFormat, int audioSource, int channelMask, int channelCount, int sampleRate, int audioEncoder, String fileName, ParcelFileDescriptor pfd) throws RemoteException;

	abstract static class Stub extends Binder implements RecorderRootService {

		private static final String DESCRIPTOR = "com.zenrilin.recorder.RecorderRootService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static RecorderRootService asInterface(IBinder binder) {
			if (binder == null) return null;
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			return (local instanceof RecorderRootService) ? (RecorderRootService) local : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
