/*
 * A growable byte array with separate read and write cursors: append methods write big-endian ints
 * and longs (little-endian through the Inverse variants), length-prefixed strings and
 * zlib-deflated blocks at the write cursor, and the read methods consume the same layouts from the
 * read cursor. Every write first calls checkSize, which replaces the array with a larger copy when
 * needed. getBuffer exposes the live array, so it must not be held across appends. Reads check
 * only against the array length, not the write cursor, so readers must respect getRemainingSize or
 * isEmpty themselves.
 */
package com.sysalor.cxs.util;

import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * <b>Class ByteBuffer</b>
 * 
 */
public final class ByteBuffer {
	public static final String RCS_VERSION = "$Id: ByteBuffer.java,v 1.1 2007/04/24 23:18:24 devuser Exp $";

	private byte[] m_buffer;
	private int m_writeCursor;
	private int m_readCursor;
	/**
	 * Zero or negative means checkSize doubles the array; a positive value grows it by that many
	 * bytes per step.
	 */
	private int m_capacityIncrement;
	/**
	 * Created on first use and reused, so the buffer keeps zlib state between calls and is not
	 * shareable across threads.
	 */
	private Deflater m_deflater;
	private Inflater m_inflater;

	public ByteBuffer() {
		this(32, 0);
	}

	public ByteBuffer(int initialCapacity) {
		this(initialCapacity, 0);
	}

	public ByteBuffer(int initialCapacity, int capacityIncrement) {
		m_buffer = new byte[initialCapacity];
		m_capacityIncrement = capacityIncrement;
	}

	public ByteBuffer(byte[] buffer) {
		this(buffer, 0, buffer.length);
	}

	/**
	 * Wraps the caller's array without copying; bytes offset to offset+len are the readable
	 * region, and later appends write into that same array until it must grow.
	 */
	public ByteBuffer(byte[] buffer, int offset, int len) {
		m_buffer = buffer;
		m_readCursor = offset;
		m_writeCursor = offset + len;
	}

	public final void append(byte b) {
		checkSize(1);
		m_buffer[m_writeCursor++] = b;
	}

	public final void append(byte[] b) {
		append(b, 0, b.length);
	}

	public final void append(byte[] b, int offset, int len) {
		checkSize(len);
		System.arraycopy(b, offset, m_buffer, m_writeCursor, len);
		m_writeCursor += len;
	}

	/**
	 * Big-endian: 0x01020304 is written as bytes 01 02 03 04.
	 */
	public final void append(int v) {
		checkSize(4);
		m_buffer[m_writeCursor++] = (byte) ((v >>> 24) & 0xff);
		m_buffer[m_writeCursor++] = (byte) ((v >>> 16) & 0xff);
		m_buffer[m_writeCursor++] = (byte) ((v >>> 8) & 0xff);
		m_buffer[m_writeCursor++] = (byte) ((v >>> 0) & 0xff);
	}

	/**
	 * Little-endian: 0x01020304 is written as bytes 04 03 02 01, matching readIntInverse.
	 */
	public final void appendInverse(int v) {
		checkSize(4);
		m_buffer[m_writeCursor++] = (byte) ((v >>> 0) & 0xff);
		m_buffer[m_writeCursor++] = (byte) ((v >>> 8) & 0xff);
		m_buffer[m_writeCursor++] = (byte) ((v >>> 16) & 0xff);
		m_buffer[m_writeCursor++] = (byte) ((v >>> 24) & 0xff);
	}

	public final void append(long v) {
		checkSize(8);
		m_buffer[m_writeCursor++] = (byte) ((v >>> 56) & 0xff);
		m_buffer[m_writeCursor++] = (byte) ((v >>> 48) & 0xff);
		m_buffer[m_writeCursor++] = (byte) ((v >>> 40) & 0xff);
		m_buffer[m_writeCursor++] = (byte) ((v >>> 32) & 0xff);
		m_buffer[m_writeCursor++] = (byte) ((v >>> 24) & 0xff);
		m_buffer[m_writeCursor++] = (byte) ((v >>> 16) & 0xff);
		m_buffer[m_writeCursor++] = (byte) ((v >>> 8) & 0xff);
		m_buffer[m_writeCursor++] = (byte) ((v >>> 0) & 0xff);
	}

	public final void append(int[] a) {
		append(a, 0, a.length);
	}

	public final void append(int[] a, int offset, int len) {
		// Reserves all len*4 bytes up front so the loop does not grow the array repeatedly.
		checkSize(len << 2);
		for (int i = offset, endIndex = offset + len; i < endIndex; i++) {
			append(a[i]);
		}
	}

	public void append(String s) {
		// getBytes uses the platform default charset, and the prefix counts bytes, not characters,
		// which is what readString expects.
		byte[] b = s.getBytes();
		append(b.length);
		append(b);
	}

	public void append(ByteBuffer buffer) {
		// Consumes the source: its read cursor ends at its write cursor.
		append(buffer.getBuffer(), buffer.getReadCursor(), buffer.getRemainingSize());
		buffer.m_readCursor += buffer.getRemainingSize();
	}

	public void append(ByteBuffer buffer, int len) {
		append(buffer.getBuffer(), buffer.getReadCursor(), len);
		buffer.m_readCursor += len;
	}

	public boolean deflate(byte[] b, int offset, int len) {
		if (m_deflater == null) {
			m_deflater = new Deflater();
		}
		m_deflater.setInput(b, offset, len);
		return finishDeflate();
	}

	public boolean deflate(byte[] b) {
		return deflate(b, 0, b.length);
	}

	public boolean deflate(ByteBuffer bb) {
		boolean b = deflate(bb.m_buffer, bb.m_readCursor, bb.getRemainingSize());
		bb.m_readCursor += bb.getRemainingSize();
		return b;
	}

	/**
	 * Writes a 4-byte big-endian compressed length followed by the compressed bytes: four bytes
	 * are skipped, output is deflated into the array until the stream finishes, then the cursor
	 * rewinds to write the length and jumps back past the data. Example: start 10, output ends at
	 * 40, so len = 26, the prefix sits at 10..13 and the cursor returns to 40.
	 */
	private boolean finishDeflate() {
		if (m_deflater != null) {
			boolean successful = true;
			m_deflater.finish();
			int i;
			int startCursor = m_writeCursor;
			// reserve room for the length prefix
			m_writeCursor += 4;
			do {
				// Guarantees at least 16 free bytes so every deflate pass has room to produce
				// output.
				checkSize(16);
				i = m_deflater.deflate(m_buffer, m_writeCursor, m_buffer.length - m_writeCursor);
				// A pass that yields nothing ends the loop, and the partial length is still
				// written.
				if (i == 0) {
					Debug.println("WARNING: while deflating binary data");
					successful = false;
					break;
				}
				m_writeCursor += i;
			} while (!m_deflater.finished());

			// Resetting lets the next deflate call begin a fresh stream with the same Deflater.
			m_deflater.reset();

			int len = m_writeCursor - startCursor - 4;
			if (len <= 0) {
				Debug.println("WARNING: compressed buffer length <= 0 : " + len);
			}
			m_writeCursor = startCursor;
			append(len);
			m_writeCursor += len;

			return successful;
		}
		return false;
	}

	public final boolean isEmpty() {
		// Also true when the read cursor has moved past the write cursor.
		return m_readCursor >= m_writeCursor;
	}

	public final byte readByte() {
		return m_buffer[m_readCursor++];
	}

	public final int readInt() {
		int ch1 = m_buffer[m_readCursor++] & 0x000000FF;
		int ch2 = m_buffer[m_readCursor++] & 0x000000FF;
		int ch3 = m_buffer[m_readCursor++] & 0x000000FF;
		int ch4 = m_buffer[m_readCursor++] & 0x000000FF;
		return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
	}

	public final int readIntInverse() {
		int ch4 = m_buffer[m_readCursor++] & 0x000000FF;
		int ch3 = m_buffer[m_readCursor++] & 0x000000FF;
		int ch2 = m_buffer[m_readCursor++] & 0x000000FF;
		int ch1 = m_buffer[m_readCursor++] & 0x000000FF;
		return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
	}

	/**
	 * Reads an unsigned big-endian value of 1 to 4 bytes; any other width throws before the cursor
	 * moves.
	 */
	public final int readInt(byte countBits) {
		int readInt;
		if (countBits == 32) {
			readInt = readInt();
		}
		else if (countBits == 24) {
			int ch1 = m_buffer[m_readCursor++] & 0x000000FF;
			int ch2 = m_buffer[m_readCursor++] & 0x000000FF;
			int ch3 = m_buffer[m_readCursor++] & 0x000000FF;
			readInt = (ch1 << 16) + (ch2 << 8) + (ch3 << 0);
		}
		else if (countBits == 16) {
			int ch1 = m_buffer[m_readCursor++] & 0x000000FF;
			int ch2 = m_buffer[m_readCursor++] & 0x000000FF;
			readInt = (ch1 << 8) + (ch2 << 0);
		}
		else if (countBits == 8) {
			readInt = m_buffer[m_readCursor++] & 0x000000FF;
		}
		else {
			throw new IllegalArgumentException("'countBits' must be a multiple of 8 and less or equals to 32: "
					+ countBits);
		}
		return readInt;
	}

	public final long readLong() {
		long ch1 = m_buffer[m_readCursor++] & 0x000000FF;
		long ch2 = m_buffer[m_readCursor++] & 0x000000FF;
		long ch3 = m_buffer[m_readCursor++] & 0x000000FF;
		long ch4 = m_buffer[m_readCursor++] & 0x000000FF;
		long ch5 = m_buffer[m_readCursor++] & 0x000000FF;
		long ch6 = m_buffer[m_readCursor++] & 0x000000FF;
		long ch7 = m_buffer[m_readCursor++] & 0x000000FF;
		long ch8 = m_buffer[m_readCursor++] & 0x000000FF;
		return (ch1 << 56) + (ch2 << 48) + (ch3 << 40) + (ch4 << 32) + (ch5 << 24) + (ch6 << 16) + (ch7 << 8)
				+ (ch8 << 0);
	}

	public final String readString() {
		int len = readInt();
		return readString(len);
	}

	public final String readStringInverse() {
		int len = readIntInverse();
		return readString(len);
	}

	public final String readString(int len) {
		// The copy is clamped to the array end, but the cursor still advances by the full len.
		String s = new String(m_buffer, m_readCursor, Math.min(len, m_buffer.length - m_readCursor));
		m_readCursor += len;
		return s;
	}

	public void readByteArray(byte[] buffer) {
		// Copies every remaining byte to the start of the target, which must be at least that
		// long.
		readByteArray(buffer, 0, getRemainingSize());
	}

	public void readByteArray(byte[] buffer, int len) {
		readByteArray(buffer, 0, len);
	}

	public void readByteArray(byte[] buffer, int offset, int len) {
		System.arraycopy(m_buffer, m_readCursor, buffer, offset, len);
		m_readCursor += len;
	}

	public void skip(int len) {
		m_readCursor += len;
	}

	/**
	 * Reads the length prefix written by finishDeflate, then decompresses that many bytes.
	 */
	public ByteBuffer inflate() throws DataFormatException {
		int len = readInt();
		return inflate(len);
	}

	public ByteBuffer inflate(int len) throws DataFormatException {
		// Each call allocates a fresh target of this fixed starting size; it still grows through
		// checkSize if the output is larger.
		return inflate(new ByteBuffer(4001024), len);
	}

	public ByteBuffer inflate(ByteBuffer bb, int len) throws DataFormatException {
		// Bounded by the array length, not by the write cursor.
		if (m_readCursor + len > m_buffer.length) {
			throw new IndexOutOfBoundsException("cannot read " + len + " bytes from buffer");
		}
		int i;
		if (m_inflater == null) {
			m_inflater = new Inflater();
		}else{
			// Reset clears the previous stream so the same Inflater can decode the next block.
			m_inflater.reset();
		}
		m_inflater.setInput(m_buffer, m_readCursor, len);
		do {
			bb.checkSize(16);
			final int bbLen = bb.m_buffer.length - bb.m_writeCursor;
			i = m_inflater.inflate(bb.m_buffer, bb.m_writeCursor, bbLen);
			// Zero output (for example truncated input) stops the loop; the read cursor still
			// advances by len and the partial result is returned.
			if (i == 0) {
				Debug.println("WARNING: while inflating binary data");
				break;
			}
			bb.m_writeCursor += i;
		} while (!m_inflater.finished());
		m_readCursor += len;
		return bb;
	}

	/**
	 * Neither clears bytes nor shrinks the array.
	 */
	public void reset() {
		m_writeCursor = 0;
		m_readCursor = 0;
	}

	public int getWriteCursor() {
		return m_writeCursor;
	}

	public int getReadCursor() {
		return m_readCursor;
	}

	public int getRemainingSize() {
		// Clamped at 0 when reads have overrun the written data.
		return Math.max(m_writeCursor - m_readCursor, 0);
	}

	/**
	 * The read cursor is left as it was; with copyData false the write cursor restarts at 0 and
	 * all content is dropped.
	 */
	public void resize(int newSize, boolean copyData) {
		final byte[] newBuffer = new byte[newSize];
		if (copyData) {
			final int len = Math.min(m_writeCursor, newSize);
			System.arraycopy(m_buffer, 0, newBuffer, 0, len);
			m_writeCursor = len;
		}
		else {
			m_writeCursor = 0;
		}
		m_buffer = null;
		m_buffer = newBuffer;
	}

	/**
	 * An out-of-range position first clamps the cursor to 0 or the array length, then throws.
	 */
	public void setWriteCursor(int position) {
		if (position <= m_buffer.length && position >= 0) {
			m_writeCursor = position;
		}
		else {
			if (position < 0) {
				m_writeCursor = 0;
			}
			else {
				m_writeCursor = m_buffer.length;
			}
			throw new ArrayIndexOutOfBoundsException(position);
		}
	}

	public void setReadCursor(int position) {
		if (position <= m_buffer.length && position >= 0) {
			m_readCursor = position;
		}
		else {
			if (position < 0) {
				m_readCursor = 0;
			}
			else {
				m_readCursor = m_buffer.length;
			}
			throw new ArrayIndexOutOfBoundsException(position);
		}

	}

	public byte[] getBuffer() {
		return m_buffer;
	}

	public void copyBufferTo(byte[] buffer) {
		// Copies from index 0, so already-read bytes are included.
		System.arraycopy(m_buffer, 0, buffer, 0, m_writeCursor);
	}

	/**
	 * Grows the buffer so that addLen more bytes fit behind the write cursor.
	 * 
	 * @param addLen
	 */
	public final void checkSize(int addLen) {
		// Example: length 32, write cursor 30, addLen 4 doubles to 64; with increment 10 it
		// becomes 42. The max with 1 lets a zero-length array grow.
		if (m_buffer.length < m_writeCursor + addLen) {
			int newLen = m_buffer.length;
			do {
				if (m_capacityIncrement <= 0) {
					newLen = Math.max(newLen * 2, 1);
				}
				else {
					newLen += m_capacityIncrement;
				}

			} while (newLen < m_writeCursor + addLen);

			final byte[] newBuffer = new byte[newLen];
			copyBufferTo(newBuffer);
			m_buffer = null;
			m_buffer = newBuffer;
		}
	}
}
