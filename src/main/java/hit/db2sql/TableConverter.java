package hit.db2sql;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

// Referenced classes of package hit.db2sql:
// CodecBase

public abstract class TableConverter extends CodecBase {

    String resourceName;
    short table[][];

    static Class fallbackClass;

    public TableConverter() {
        resourceName = null;
        table = null;
    }

    static Class classForName(String s) {
        Class c = null;
		try {
			c = Class.forName(s);
		} catch (ClassNotFoundException e) {
			throw new java.lang.NoClassDefFoundError(e.getMessage());
		}
		return c;
    }

    /**
     * Tries the context class loader first, then the class hit.db2.Db2Driver, which is cached in
     * fallbackClass. A missing resource raises NoClassDefFoundError, not IOException.
     */
    InputStream openResource(String s) {
        ClassLoader cLoader = Thread.currentThread().getContextClassLoader();
        InputStream in = cLoader.getResourceAsStream(s);
        if(in == null) {
            Class c;
            if(fallbackClass != null) {
                c = fallbackClass;
            } else {
                c = fallbackClass = classForName("hit.db2.Db2Driver");
            }
            in = c.getResourceAsStream(s);
        }
        if(in == null)
            throw new NoClassDefFoundError("Conversion-table file " + s + " is not found. Make sure it is in the classpath.");
        return in;
    }

    /**
     * The resource is read twice: once to count its bytes, then to parse it. Each section is 256
     * big-endian shorts, or 512 bytes. For example, 3072 bytes give 6 sections, and a trailing
     * partial section is ignored.
     */
    public void loadTable(String s) throws IOException {
        resourceName = new StringBuffer(String.valueOf(String.valueOf(""))).append(s).toString();
        try {
            InputStream inStream = openResource(resourceName);
            int k = 0;
            while(inStream.read() != -1) { 
                k++;
            }
            inStream.close();
            
            // each section holds 256 two-byte entries
            int num_sections = k / 256 / 2;
            table = new short[num_sections][];
            InputStream tableStream = openResource(resourceName);
            DataInputStream dataInStream = new DataInputStream(tableStream);
            
            for(int l = 0; l < num_sections; l++) {
                table[l] = new short[256];
                for(int charsToConvert = 0; charsToConvert < 256; charsToConvert++)
                    table[l][charsToConvert] = dataInStream.readShort();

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
     * input, so a char array of charsToConvert is enough.
     */
    public int decodeInto(byte buf1[], int k, int charsToConvert, char buf2[]) {
        int l = 1;
        int i1 = 0;
        charsToConvert += k;
        for(int j1 = k; j1 < charsToConvert; j1++) {
            if(buf1[j1] == 14) {
                l = 0;
                continue;
            }
            if(buf1[j1] == 15)
                l = 1;
            else
            if(l != 0) {
                buf2[i1++] = (char)(table[0][buf1[j1] & 0xff] & 0xffff);
            } else {
                int c = table[2][buf1[j1] & 0xff] & 0xffff;
                buf2[i1++] = (char)(table[c][buf1[++j1] & 0xff] & 0xffff);
            }
        }

        return i1;
    }

    public String decodeString(byte buf1[]) {
        return new String(decodeChars(buf1));
    }

    public String decodeRange(byte abyte0[], int k, int charsToConvert) {
        char buffer[] = new char[charsToConvert];
        int charsStored = decodeInto(abyte0, k, charsToConvert, buffer);
        return new String(buffer, 0, charsStored);
    }

    public char[] decodeChars(byte abyte0[]) {
        return decodeCharRange(abyte0, 0, abyte0.length);
    }

    public char[] decodeCharRange(byte abyte0[], int k, int charsToConvert) {
        char buffer[] = new char[charsToConvert];
        int charsStored = decodeInto(abyte0, k, charsToConvert, buffer);
        char charString[] = new char[charsStored];
        System.arraycopy(buffer, 0, charString, 0, charsStored);
        return charString;
    }

    /**
     * Returns null if the ASCII charset is unsupported.
     */
    public byte[] encodeAscii(byte abyte0[], int k, int charsToConvert) {
        try {
            return decodeRange(abyte0, k, charsToConvert).getBytes("ASCII");
        } catch(UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    public byte[] encodeDefault(byte bytesToConvert[], int startIndex, int charsToConvert) {
        return decodeRange(bytesToConvert, startIndex, charsToConvert).getBytes();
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
     * Each big-endian byte pair becomes one char. An odd trailing byte is ignored.
     */
    public byte[] encodeUnicodeBytes(byte bytesToConvert[]) {
        char buffer[] = new char[bytesToConvert.length / 2];
        for(int i = 0; i < buffer.length; i++)
            buffer[i] = (char)((short)((bytesToConvert[i * 2] & 0xff) << 8) + (bytesToConvert[i * 2 + 1] & 0xff) & 0xffff);

        return encodeChars(buffer);
    }

    /**
     * Chars below 256 map through section 1. Other chars use section 3, indexed by the high byte,
     * to pick a section, which is then indexed by the low byte. Results below 256 are written as
     * one byte, and larger ones as two bytes wrapped in 14 ... 15.
     */
    public byte[] encodeChars(char aChar[]) {
        byte abyte0[] = new byte[aChar.length * 2 + 2];
        boolean flag = true;
        int i = 0;
        for(int j = 0; j < aChar.length; j++) {
            int k = aChar[j] & 0xffff;
            int l;
            if(k < 256) {
                l = table[1][k] & 0xffff;
            } else {
                l = table[3][k >> 8] & 0xffff;
                l = table[l][k & 0xff] & 0xffff;
            }
            // Grows when fewer than 4 bytes are free, which is the most one char can need along
            // with a pending closing 15.
            if(i + 4 > abyte0.length) {
                byte abyte1[] = new byte[abyte0.length + 3 + 2 * (aChar.length - j)];
                System.arraycopy(abyte0, 0, abyte1, 0, i);
                abyte0 = abyte1;
            }
            if(l < 256) {
                if(!flag) {
                    abyte0[i++] = 15;
                    flag = true;
                }
                abyte0[i++] = (byte)(l & 0xff);
            } else {
                if(flag) {
                    abyte0[i++] = 14;
                    flag = false;
                }
                abyte0[i++] = (byte)(l >> 8 & 0xff);
                abyte0[i++] = (byte)(l & 0xff);
            }
        }

        if(!flag)
            abyte0[i++] = 15;
        // Trims the array to the bytes actually written.
        if(i != abyte0.length) {
            byte abyte2[] = new byte[i];
            System.arraycopy(abyte0, 0, abyte2, 0, i);
            abyte0 = abyte2;
        }
        return abyte0;
    }

}
