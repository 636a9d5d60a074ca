/*
 * Wraps an output stream and writes ints and shorts one byte at a time in the order held in
 * byteOrder, so binary data in either order can go through one stream. The unsigned writers
 * range-check and then reuse the signed ones, and byte arrays go straight to the wrapped stream.
 */
package camera;

import androidx.annotation.NonNull;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;

/** Output stream that writes integers in a configurable byte order. */
public final class EndianOutputStream extends FilterOutputStream
{
	public final int mode;
	/**
	 * Public and non-final: each write reads it at call time, so changing it between calls affects
	 * only the values written afterwards.
	 */
	@NonNull public ByteOrder byteOrder;
	/**
	 * Hides the protected out field of FilterOutputStream; both hold the stream given to the
	 * constructor.
	 */
	@NonNull public final OutputStream out;

	public EndianOutputStream(@NonNull OutputStream out, @NonNull ByteOrder order, int mode) {
		super(out);
		this.mode = mode;
		this.out  = out;
		byteOrder = order;
	}

	public void writeByte(int v)
	throws IOException {
		out.write(v);
	}

	/**
	 * Writes four bytes. For little endian, 0x12345678 becomes 78 56 34 12, lowest byte first; for
	 * big endian it becomes 12 34 56 78.
	 */
	public final void writeInt(int v)
	throws IOException {
		switch (mode) {
			case 0: if (byteOrder == ByteOrder.LITTLE_ENDIAN) {
						out.write((v) & 0xFF);  // little endian
						out.write((v >>> 8) & 0xFF);
						out.write((v >>> 16) & 0xFF);
						out.write((v >>> 24) & 0xFF);

					} else if (byteOrder == ByteOrder.BIG_ENDIAN) {
						out.write((v >>> 24) & 0xFF);  // big endian
						out.write((v >>> 16) & 0xFF);
						out.write((v >>> 8) & 0xFF);
						out.write((v) & 0xFF);
					}
					break;

			default: if (byteOrder == ByteOrder.LITTLE_ENDIAN) {
						out.write((v) & 0xFF);  // little endian
						out.write((v >>> 8) & 0xFF);
						out.write((v >>> 16) & 0xFF);
						out.write((v >>> 24) & 0xFF);

					} else if (byteOrder == ByteOrder.BIG_ENDIAN) {
						out.write((v >>> 24) & 0xFF);  // big endian
						out.write((v >>> 16) & 0xFF);
						out.write((v >>> 8) & 0xFF);
						out.write((v) & 0xFF);
					}
					break;
		}
	}

	/**
	 * The short is sign-extended when shifted, but each byte is masked with 0xFF, so -2 still
	 * writes FE FF for little endian.
	 */
	public final void writeShort(short v)
	throws IOException {
		switch (mode) {
			case 0: if (byteOrder == ByteOrder.LITTLE_ENDIAN) {
						out.write((v) & 0xFF);  // little endian
						out.write((v >>> 8) & 0xFF);

					} else if (byteOrder == ByteOrder.BIG_ENDIAN) {
						out.write((v >>> 8) & 0xFF);  // big endian
						out.write((v) & 0xFF);
					}
					break;

			default: if (byteOrder == ByteOrder.LITTLE_ENDIAN) {
						out.write((v) & 0xFF);  // little endian
						out.write((v >>> 8) & 0xFF);

					} else if (byteOrder == ByteOrder.BIG_ENDIAN) {
						out.write((v >>> 8) & 0xFF);  // big endian
						out.write((v) & 0xFF);
					}
					break;
		}
	}

	/**
	 * The cast keeps the low 32 bits, so 0xFFFFFFFF becomes -1 and is written as FF FF FF FF.
	 */
	public void writeUnsignedInt(long val)
	throws IOException
	{
		if (val > 0xFFFFFFFFL)
			throw new IllegalArgumentException("val is larger than the maximum value of a 32-bit unsigned integer");
		writeInt((int) val);
	}

	public void writeUnsignedShort(int val)
	throws IOException
	{
		if (val > 0xFFFF)
			throw new IllegalArgumentException("val is larger than the maximum value of a 16-bit unsigned integer");
		writeShort((short) val);
	}

	/**
	 * Passes whole arrays to the wrapped stream; otherwise FilterOutputStream would split them
	 * into single-byte write calls.
	 */
	@Override
	public final void write(@NonNull byte[] b)
	throws IOException {
		switch (mode) {
			case 0: out.write(b);
					break;

			default: out.write(b);
					break;
		}
	}

	@Override
	public final void write(@NonNull byte[] b, int off, int len)
	throws IOException {
		switch (mode) {
			case 0: out.write(b, off, len);
					break;

			default: out.write(b, off, len);
					break;
		}
	}
}
