/*
 * Wraps a socket in buffered big-endian data streams. Every read either returns a whole value and
 * reports its byte count to an optional BaudrateMeter, or throws TransportException; the end of
 * the stream becomes ClosedConnectionException. Unsigned reads widen the signed ones by masking,
 * and skip reads through a scratch buffer. The write methods return this so calls chain, nothing
 * is sent until flush(), and writes are never counted by the meter.
 */
package com.ralrolor.transport;

import com.ralrolor.exceptions.ClosedConnectionException;
import com.ralrolor.exceptions.TransportException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

/**
 * Big-endian reads and writes over the socket. Writes are buffered until flush(). The end of
 * the stream is reported as ClosedConnectionException("Connection closed").
 */
public class Transport {

	private final DataInputStream is;
	private final DataOutputStream os;
	/**
	 * Null until setBaudrateMeter is called; while it is null, count() skips metering.
	 */
	private BaudrateMeter baudrateMeter;

	public Transport(Socket socket) throws TransportException {
		try {
			is = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			os = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		} catch (IOException e) {
			throw new TransportException(e);
		}
	}

	public void setBaudrateMeter(BaudrateMeter baudrateMeter) {
		this.baudrateMeter = baudrateMeter;
	}

	public int readUInt8() throws TransportException {
		return readByte() & 0xff;
	}

	public byte readByte() throws TransportException {
		try {
			byte b = is.readByte();
			count(1);
			return b;
		} catch (IOException e) {
			throw readFailure(e);
		}
	}

	public int readUInt16() throws TransportException {
		// Masking undoes the sign: the bytes 0xff 0xff read as the short -1 and come back as
		// 65535.
		return readInt16() & 0xffff;
	}

	public short readInt16() throws TransportException {
		try {
			short s = is.readShort();
			count(2);
			return s;
		} catch (IOException e) {
			throw readFailure(e);
		}
	}

	public int readInt32() throws TransportException {
		try {
			int i = is.readInt();
			count(4);
			return i;
		} catch (IOException e) {
			throw readFailure(e);
		}
	}

	public long readUInt32() throws TransportException {
		// The long mask keeps the top bit: 0xffffffff, read as the int -1, becomes 4294967295.
		return readInt32() & 0xffffffffL;
	}

	/**
	 * Reads exactly length bytes into dst from offset on.
	 */
	public void readBytes(byte[] dst, int offset, int length) throws TransportException {
		try {
			is.readFully(dst, offset, length);
			// The bytes are counted only after readFully has filled the whole range, so a read
			// that fails part way counts nothing.
			count(length);
		} catch (IOException e) {
			throw readFailure(e);
		}
	}

	public byte[] readBytes(int length) throws TransportException {
		byte[] bytes = new byte[length];
		readBytes(bytes, 0, length);
		return bytes;
	}

	public void skip(int length) throws TransportException {
		// The scratch buffer holds at most 4096 bytes, so skipping 10000 reads 4096, 4096, then
		// 1808. A length of 0 allocates an empty buffer and reads nothing.
		byte[] buffer = new byte[Math.min(length, 4096)];
		while (length > 0) {
			int part = Math.min(length, buffer.length);
			readBytes(buffer, 0, part);
			length -= part;
		}
	}

	public Transport writeByte(int b) throws TransportException {
		try {
			os.writeByte(b);
		} catch (IOException e) {
			throw new TransportException(e);
		}
		return this;
	}

	public Transport writeInt16(int i) throws TransportException {
		try {
			os.writeShort(i);
		} catch (IOException e) {
			throw new TransportException(e);
		}
		return this;
	}

	public Transport writeInt32(int i) throws TransportException {
		try {
			os.writeInt(i);
		} catch (IOException e) {
			throw new TransportException(e);
		}
		return this;
	}

	/**
	 * Writes length zero bytes (padding).
	 */
	public Transport zero(int length) throws TransportException {
		// A new array is all zeros, so writing it sends length zero bytes.
		return write(new byte[length]);
	}

	public Transport write(byte[] bytes) throws TransportException {
		try {
			os.write(bytes);
		} catch (IOException e) {
			throw new TransportException(e);
		}
		return this;
	}

	public Transport flush() throws TransportException {
		try {
			os.flush();
		} catch (IOException e) {
			throw new TransportException(e);
		}
		return this;
	}

	private void count(int length) {
		if (baudrateMeter != null) {
			baudrateMeter.count(length);
		}
	}

	private TransportException readFailure(IOException e) {
		// readByte, readShort, readInt and readFully throw EOFException when the stream ends
		// before the value is complete. That case becomes the "Connection closed" failure that
		// callers see.
		if (e instanceof EOFException) {
			return new ClosedConnectionException("Connection closed");
		}
		return new TransportException(e);
	}
}
