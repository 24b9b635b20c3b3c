/*
 * Loads sections of 256 big-endian shorts from a classpath resource and uses them to convert
 * between a byte stream with shift bytes 14 and 15 and Java chars. Section 0 maps single bytes to
 * chars and section 2 picks the section for a two-byte lead byte. For encoding, section 1 maps
 * chars below 256 and section 3 picks the section from a char's high byte. Every decode method
 * ends in decodeInto and every encode method in encodeChars, so loadTable must have run before
 * either is used.
 */
package hit.db2sql;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public abstract class TableConverter extends CodecBase {

    /**
     * Holds the name last passed to loadTable.
     */
    String resourceName;
    /**
     * Indexed as table[section][byte]; section numbers 0 to 3 have fixed roles, and the other
     * sections are reached through sections 2 and 3.
     */
    short table[][];

    /**
     * Caches the fallback class after the first lookup in openResource.
     */
    static Class fallbackClass;

    public TableConverter() {
        resourceName = null;
        table = null;
    }

    static Class classForName(String className) {
        Class c = null;
		try {
			c = Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
		return c;
    }

    /**
     * Tries the context class loader first, then Class.getResourceAsStream on hit.db2.Db2Driver; a
     * missing resource raises NoClassDefFoundError, not IOException.
     */
    InputStream openResource(String name) {
        ClassLoader cLoader = Thread.currentThread().getContextClassLoader();
        InputStream in = cLoader.getResourceAsStream(name);
        if(in == null) {
            Class c;
            if(fallbackClass != null) {
                c = fallbackClass;
            } else {
                c = fallbackClass = classForName("hit.db2.Db2Driver");
            }
            in = c.getResourceAsStream(name);
        }
        if(in == null)
            throw new NoClassDefFoundError("Conversion-table file " + name + " is not found. Make sure it is in the classpath.");
        return in;
    }

    /**
     * Opens the resource twice: the first pass counts bytes to size the table, and the second
     * reads the shorts. For example, a 2048-byte file gives 4 sections, and any bytes beyond a
     * multiple of 512 are ignored.
     */
    public void loadTable(String name) throws IOException {
        resourceName = name;
        try {
            InputStream inStream = openResource(resourceName);
            int byteCount = 0;
            while(inStream.read() != -1) { 
                byteCount++;
            }
            inStream.close();
            
            // each section holds 256 two-byte entries
            int num_sections = byteCount / 256 / 2;
            table = new short[num_sections][];
            InputStream tableStream = openResource(resourceName);
            DataInputStream dataInStream = new DataInputStream(tableStream);
            
            for(int section = 0; section < num_sections; section++) {
                table[section] = new short[256];
                for(int entry = 0; entry < 256; entry++)
                    table[section][entry] = dataInStream.readShort();

            }

            tableStream.close();
        } catch(IOException ioexception) {
            throw ioexception;
        }
    }

    /**
     * Decoding starts in single-byte mode. Byte 14 switches to two-byte mode and byte 15 switches
     * back. Single bytes map through section 0. In two-byte mode, the lead byte picks a section
     * through section 2, and the trail byte indexes into it. The output is never longer than the
     * input, so a char array of length is enough.
     */
    public int decodeInto(byte bytes[], int offset, int length, char chars[]) {
        int singleByte = 1;
        int charCount = 0;
        // From here length is the exclusive end index: offset 3 and length 5 cover bytes 3 to 7.
        length += offset;
        for(int i = offset; i < length; i++) {
            if(bytes[i] == 14) {
                singleByte = 0;
                continue;
            }
            if(bytes[i] == 15)
                singleByte = 1;
            else
            if(singleByte != 0) {
                chars[charCount++] = (char)(table[0][bytes[i] & 0xff] & 0xffff);
            } else {
                // A two-byte pair uses both bytes for one char: the lead byte's entry in section 2
                // names the section, and ++i makes the trail byte index into it.
                int section = table[2][bytes[i] & 0xff] & 0xffff;
                chars[charCount++] = (char)(table[section][bytes[++i] & 0xff] & 0xffff);
            }
        }

        return charCount;
    }

    public String decodeString(byte bytes[]) {
        return new String(decodeChars(bytes));
    }

    /**
     * The buffer is as long as the input range, and the String holds only the chars produced.
     */
    public String decodeRange(byte bytes[], int offset, int length) {
        char buffer[] = new char[length];
        int charsStored = decodeInto(bytes, offset, length, buffer);
        return new String(buffer, 0, charsStored);
    }

    public char[] decodeChars(byte bytes[]) {
        return decodeCharRange(bytes, 0, bytes.length);
    }

    /**
     * Copies the decoded chars into an array of exactly the produced length.
     */
    public char[] decodeCharRange(byte bytes[], int offset, int length) {
        char buffer[] = new char[length];
        int charsStored = decodeInto(bytes, offset, length, buffer);
        char charString[] = new char[charsStored];
        System.arraycopy(buffer, 0, charString, 0, charsStored);
        return charString;
    }

    /**
     * Decodes through the tables and then encodes the text as ASCII; it returns null, after
     * printing the stack trace, only if that charset name is rejected.
     */
    public byte[] encodeAscii(byte bytes[], int offset, int length) {
        try {
            return decodeRange(bytes, offset, length).getBytes("ASCII");
        } catch(UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Decodes through the tables and then encodes with the platform default charset.
     */
    public byte[] encodeDefault(byte bytesToConvert[], int startIndex, int length) {
        return decodeRange(bytesToConvert, startIndex, length).getBytes();
    }

    public byte[] encodeString(String s) {
        return encodeChars(s.toCharArray());
    }

    /**
     * Each byte becomes the char of the same value, 0x00 to 0xFF.
     */
    public byte[] encodeLatin1(byte bytesToConvert[]) {
        char buffer[] = new char[bytesToConvert.length];
        for(int i = 0; i < bytesToConvert.length; i++)
            buffer[i] = (char)(bytesToConvert[i] & 0xff);

        return encodeChars(buffer);
    }

    /**
     * Reads the bytes as big-endian pairs, so 0x30 0x42 becomes char 0x3042; an odd last byte is
     * ignored.
     */
    public byte[] encodeUnicodeBytes(byte bytesToConvert[]) {
        char buffer[] = new char[bytesToConvert.length / 2];
        for(int i = 0; i < buffer.length; i++)
            buffer[i] = (char)((short)((bytesToConvert[i * 2] & 0xff) << 8) + (bytesToConvert[i * 2 + 1] & 0xff) & 0xffff);

        return encodeChars(buffer);
    }

    public byte[] encodeChars(char chars[]) {
        // Sized for two bytes per char plus two; mode switches can need more, which the growth
        // check below handles.
        byte bytes[] = new byte[chars.length * 2 + 2];
        boolean singleByte = true;
        int i = 0;
        for(int j = 0; j < chars.length; j++) {
            int c = chars[j] & 0xffff;
            int code;
            // A char below 256 takes one lookup in section 1; otherwise, for 0x3042, section s =
            // table[3][0x30] and code = table[s][0x42].
            if(c < 256) {
                code = table[1][c] & 0xffff;
            } else {
                code = table[3][c >> 8] & 0xffff;
                code = table[code][c & 0xff] & 0xffff;
            }
            // Keeps at least 4 bytes free, which covers a shift byte and two code bytes; the
            // growth adds 3 bytes plus 2 for each char still to encode.
            if(i + 4 > bytes.length) {
                byte grown[] = new byte[bytes.length + 3 + 2 * (chars.length - j)];
                System.arraycopy(bytes, 0, grown, 0, i);
                bytes = grown;
            }
            // A code below 256 is written as one byte, preceded by 15 when leaving two-byte mode;
            // a larger code is written as high byte then low byte, preceded by 14 when entering
            // two-byte mode.
            if(code < 256) {
                if(!singleByte) {
                    bytes[i++] = 15;
                    singleByte = true;
                }
                bytes[i++] = (byte)(code & 0xff);
            } else {
                if(singleByte) {
                    bytes[i++] = 14;
                    singleByte = false;
                }
                bytes[i++] = (byte)(code >> 8 & 0xff);
                bytes[i++] = (byte)(code & 0xff);
            }
        }

        // Ends any open two-byte run with 15, so the output always finishes in single-byte mode.
        if(!singleByte)
            bytes[i++] = 15;
        // Trims the array to the bytes actually written.
        if(i != bytes.length) {
            byte trimmed[] = new byte[i];
            System.arraycopy(bytes, 0, trimmed, 0, i);
            bytes = trimmed;
        }
        return bytes;
    }

}
