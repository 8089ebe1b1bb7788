package com.zenrilin.recorder;

import android.os.ParcelFileDescriptor;

import java.io.Closeable;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Seekable DataOutput over a ParcelFileDescriptor, as RandomAccessFile is over a path. Closing it
 * closes the descriptor; a second close is ignored.
 */
public class PfdRandomAccess implements DataOutput, Closeable {
	private final ParcelFileDescriptor pfd;
	private final FileOutputStream stream;
	private final FileChannel channel;
	private final DataOutputStream data;

	public PfdRandomAccess(ParcelFileDescriptor pfd) {
		this.pfd = pfd;
		this.stream = new FileOutputStream(pfd.getFileDescriptor());
		this.channel = stream.getChannel();
		this.data = new DataOutputStream(stream);
	}

	public int getNativeFd() {
		return pfd.getFd();
	}

	public long getPointer() throws IOException {
		return channel.position();
	}

	public void seek(long pos) throws IOException {
		channel.position(pos);
	}

	@Override
	public void close() throws IOException {
		if (channel.isOpen()) {
			stream.close();
			pfd.close();
		}
	}

	@Override
	public void write(int b) throws IOException {
		data.write(b);
	}

	@Override
	public void write(byte[] b) throws IOException {
		data.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		channel.write(ByteBuffer.wrap(b, off, len));
	}

	@Override
	public void writeBoolean(boolean v) throws IOException {
		data.writeBoolean(v);
	}

	@Override
	public void writeByte(int v) throws IOException {
		data.writeByte(v);
	}

	@Override
	public void writeShort(int v) throws IOException {
		data.writeShort(v);
	}

	@Override
	public void writeChar(int v) throws IOException {
		data.writeChar(v);
	}

	@Override
	public void writeInt(int v) throws IOException {
		data.writeInt(v);
	}

	@Override
	public void writeLong(long v) throws IOException {
		data.writeLong(v);
	}

	@Override
	public void writeFloat(float v) throws IOException {
		data.writeFloat(v);
	}

	@Override
	public void writeDouble(double v) throws IOException {
		data.writeDouble(v);
	}

	@Override
	public void writeBytes(String s) throws IOException {
		data.writeBytes(s);
	}

	@Override
	public void writeChars(String s) throws IOException {
		data.writeChars(s);
	}

	@Override
	public void writeUTF(String s) throws IOException {
		data.writeUTF(s);
	}
}
