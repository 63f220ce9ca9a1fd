package com.ixnevio.io;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A datagram's content: a number is 4 bytes, big-endian; a string is its UTF-8 length as 2 bytes,
 * then its UTF-8 bytes.
 */
public class UDPByteBuffer {
	private final ByteBuffer reader;
	private final ByteArrayOutputStream writer;

	/**
	 * Reads length bytes of data from offset.
	 */
	public UDPByteBuffer(byte[] data, int offset, int length) {
		reader = ByteBuffer.wrap(data, offset, length);
		writer = null;
	}

	/**
	 * An empty buffer to write to.
	 */
	public UDPByteBuffer() {
		reader = null;
		writer = new ByteArrayOutputStream();
	}

	public int readUDPNumber() {
		return reader.getInt();
	}

	public String readUDPUTF() {
		byte[] bytes = new byte[reader.getShort() & 0xFFFF];
		reader.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	public UDPByteBuffer writeUDPNumber(int number) {
		writer.write(ByteBuffer.allocate(4).putInt(number).array(), 0, 4);
		return this;
	}

	public UDPByteBuffer writeUDPUTF(String text) {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		writer.write(ByteBuffer.allocate(2).putShort((short) bytes.length).array(), 0, 2);
		writer.write(bytes, 0, bytes.length);
		return this;
	}

	public byte[] toArray() {
		return writer.toByteArray();
	}
}
