package hit.db2util;

/**
 * Reads and writes share one cursor.
 */
public class BitBuffer {

	private byte[] buf = null;
	private int bytePos = 0;
	private int bitMask = 0x01;

	/**
	 * Create a BitBuffer instance using a copy of part of a byte array.
	 * 
	 * @param data source array
	 * @param offset start of the copied range in data
	 * @param length number of bytes to copy
	 */
	public BitBuffer(byte[] data, int offset, int length) {
		buf = new byte[length];
		System.arraycopy(data, offset, buf, 0, length);
	}

	/**
	 * Create a BitBuffer instance that has initial allocation of 1K bytes.
	 */
	public BitBuffer() {
		buf = new byte[1024];
		for (int i = 0; i < buf.length; i++) {
			buf[i] = 0;
		}
	}

	/**
	 * Return the byte length of the BitBuffer.
	 * 
	 * @return number of bytes touched so far, counting a partially used byte
	 */
	public int getLength() {
		int len = bytePos;
		// A mask other than 0x01 means the current byte holds bits. Example: 12 bits leave bytePos
		// 1 and mask 0x10, so the length is 2.
		if (bitMask != 0x01)
			len++;
		return len;
	}

	/**
	 * Append the low-order bits of a value, least significant bit first,
	 * growing the buffer by 2K bytes whenever it is full.
	 * 
	 * @param count number of bits to write
	 * @param value bits to write
	 */
	public void writeBits(int count, int value) {
		while (count-- > 0) {
			// bitMask reaches 0x100 after eight bits. The cursor moves to the next byte only when
			// another bit arrives, so a full last byte never grows the array.
			if ((bitMask & 0xFF) == 0) {
				bytePos++;
				if (bytePos >= buf.length) {
					byte[] newBuf = new byte[buf.length + (2 * 1024)];
					System.arraycopy(buf, 0, newBuf, 0, buf.length);
					for (int i = buf.length; i < newBuf.length; i++) {
						newBuf[i] = 0;
					}
					buf = newBuf;
				}
				bitMask = 0x01;
			}

			if ((value & 0x01) != 0) {
				buf[bytePos] |= (byte) bitMask;
			}
			value >>= 1;
			bitMask <<= 1;
		}

	}

	/**
	 * This converts the writeBits() data to a byte array.
	 * 
	 * @return copy of the used part of the internal buffer
	 */
	public byte[] toByteArray() {
		int len = getLength();
		byte[] newBuf = new byte[len];
		System.arraycopy(buf, 0, newBuf, 0, len);
		return newBuf;
	}

	/**
	 * Read the given number of bits from the current position, least
	 * significant bit first, and return them as an int.
	 * 
	 */
	public int readBits(int count) {
		int result = 0, bit = 0x01;
		while (count-- > 0) {
			if ((bitMask & 0xFF) == 0) {
				bytePos++;
				bitMask = 0x01;
			}
			// Reading never grows the array, so reading past its end throws
			// ArrayIndexOutOfBoundsException.
			if ((buf[bytePos] & bitMask) != 0) {
				result |= bit;
			}
			bit <<= 1;
			bitMask <<= 1;
		}
		return result;
	}

}
