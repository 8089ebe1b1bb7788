/*
 * Runs a local-socket server on its own thread. It accepts one client at a time, reads one
 * text-encoded state message from it, turns the message into a StateMessage and passes it to the
 * listener given to the constructor. A message is a 16-byte header whose first integer is the body
 * length, then a body of at most 256 bytes whose fields are separated by "##". requestStop sets a
 * volatile flag and wakes the blocking accept() with a throwaway connection, after which run
 * closes the server socket and returns.
 */
package com.zenrilin.recorder;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

public class StateServerThread extends Thread
{
	static public final String SOCKET_NAME = "BBRecState";
	
	static public class StateMessage
	{
		public int command;
		public int param1;
		public int param2;
		public int param3;
		public String name;
		public String value;
	}
	
	public interface StateListener
	{
		public void onStateReceived(StateMessage sm);
	}
	
	private StateListener listener = null;
	
	private LocalServerSocket serverSocket;
	private volatile boolean stopRequested;
	
	StateServerThread(StateListener listener)
	{
		this.listener = listener;
	}
	
	public void requestStop()
	{
		AppUtils.logDashSeparator();
		
		this.stopRequested = true;
		
		if (serverSocket!=null)
		{
			// connect once so the blocking accept() returns and sees the stop flag
			try {
				LocalSocket fakeClient = new LocalSocket();
				fakeClient.connect(serverSocket.getLocalSocketAddress());
				fakeClient.close();
			}
			catch (Exception e) {
			}
		}
		
		AppUtils.logEqualsSeparator();
	}
	
	@Override
	public void run()
	{
		AppUtils.logDashSeparator();
		
		// stopRequested is not reset here, so a stop requested before run starts is kept

		try {
			this.serverSocket = new LocalServerSocket(SOCKET_NAME);
			while (this.serverSocket!=null && !this.stopRequested)
			{
				LocalSocket clientSocket = this.serverSocket.accept();
				if (this.stopRequested)
				{
					if (clientSocket!=null) clientSocket.close();
					break;
				}
				if (clientSocket!=null) {
					try {
					InputStream inputStream = clientSocket.getInputStream();
					if (inputStream!=null) {
						byte[] buf = new byte[256];
						int actual = 0;
						int readActual = 0;
						int remaining = 0;
						
						// 16-byte header holding the length of the message body
						remaining = 4*4;
						// If the stream ends before the full header arrives, readActual stays 0
						// and the body step below is skipped, so the client is simply closed.
						if (readFully(inputStream, buf, actual, remaining))
						{
							Scanner s = new Scanner(new String(buf, 0, remaining));
							readActual = s.nextInt();
							s.close();
						}
						
						remaining = readActual;
						
						// The declared length must be positive and fit the 256-byte buffer; a
						// header declaring 300 is dropped without reading the body.
						if (remaining>0 && remaining<=buf.length-actual && readFully(inputStream, buf, actual, remaining))
						{
							Scanner s = new Scanner(new String(buf, 0, remaining));
							// Fields are split on "##" with optional surrounding whitespace, so a
							// body like "5 ## 1##0##0##name##value" gives command 5, three ints
							// and two strings.
							s.useDelimiter("\\s*##\\s*");
							
							StateMessage sm = new StateMessage();
							sm.command = s.nextInt();
							// Command 11 carries only the command number; its other fields are
							// filled with zeros and empty strings so the listener never receives
							// nulls.
							if (sm.command==11){
								sm.param1 = 0; sm.param2 = 0; sm.param3 = 0;
								sm.name = ""; sm.value = "";
							}
							else {
								sm.param1 = s.nextInt();
								sm.param2 = s.nextInt();
								sm.param3 = s.nextInt();
								sm.name = s.next();
								sm.value = s.next();
							}
							// The listener is called on this server thread. A malformed body, such
							// as a non-numeric field, throws before this call; the catch below
							// logs it and the loop keeps accepting.
							listener.onStateReceived(sm);
							
							s.close();
						}
					}
					}
					catch (Exception e) {
						Log.w("StateServerThread", "Failed to handle state message", e);
					}
					finally {
						clientSocket.close();
					}
				}
			}
		}
		catch(Exception e){
			Log.w("StateServerThread", "State server stopped", e);
		}
		
		if (this.serverSocket!=null){
			try { this.serverSocket.close(); }
			catch(Exception e1) { }
			this.serverSocket = null;
		}

		AppUtils.logEqualsSeparator();
	}
	
	/**
	 * Loops because one read() call may return fewer bytes than requested. Returns false if the
	 * stream ends before len bytes have arrived.
	 */
	private static boolean readFully(InputStream in, byte[] buf, int off, int len) throws IOException
	{
		while (len > 0) {
			int n = in.read(buf, off, len);
			if (n < 0) return false;
			off += n;
			len -= n;
		}
		return true;
	}
}
