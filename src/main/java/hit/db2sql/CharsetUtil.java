package hit.db2sql;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Converts between Java chars and the bytes of a CCSID. Each CCSID gets one codec, made on first
 * use and kept: CCSID 937 and the custom CCSIDs convert through a TableConverter, the others
 * through the JDK charset of that number. CCSID 0 (no ccsid requested) and CCSIDs the JDK does
 * not know convert as CCSID 500, the CCSID of the DDM layer.
 */
public class CharsetUtil {

    static final int DEFAULT_CCSID = 500;

    private static final HashMap codecs = new HashMap();

    /**
     * A codec over a JDK charset.
     */
    static class CharsetCodec extends CodecBase {

        final Charset charset;

        CharsetCodec(Charset charset) {
            this.charset = charset;
        }

        public int decodeInto(byte bytes[], int offset, int length, char chars[]) {
            String s = decodeRange(bytes, offset, length);
            s.getChars(0, s.length(), chars, 0);
            return s.length();
        }

        public String decodeString(byte bytes[]) {
            return new String(bytes, charset);
        }

        public String decodeRange(byte bytes[], int offset, int length) {
            return new String(bytes, offset, length, charset);
        }

        public byte[] encodeAscii(byte bytes[], int offset, int length) {
            return decodeRange(bytes, offset, length).getBytes(StandardCharsets.US_ASCII);
        }

        public byte[] encodeDefault(byte bytesToConvert[], int startIndex, int length) {
            return decodeRange(bytesToConvert, startIndex, length).getBytes();
        }

        /**
         * Each byte becomes the char of the same value, as in TableConverter.
         */
        public byte[] encodeLatin1(byte bytesToConvert[]) {
            char buffer[] = new char[bytesToConvert.length];
            for (int i = 0; i < bytesToConvert.length; i++)
                buffer[i] = (char) (bytesToConvert[i] & 0xff);
            return encodeChars(buffer);
        }

        public byte[] encodeChars(char chars[]) {
            return new String(chars).getBytes(charset);
        }
    }

    /**
     * The JDK charset of a CCSID, or null when the JDK has none.
     */
    static Charset charsetFor(int ccsid) {
        switch (ccsid) {
            case 1208: return StandardCharsets.UTF_8;
            case 367: return StandardCharsets.US_ASCII;
            case 1200:
            case 13488: return StandardCharsets.UTF_16BE;
            case 37: return Charset.forName("IBM037");
            case 500: return Charset.forName("IBM500");
        }
        String names[] = { "Cp" + ccsid, "x-IBM" + ccsid };
        for (int i = 0; i < names.length; i++) {
            try {
                return Charset.forName(names[i]);
            } catch (IllegalArgumentException e) {
                // not known under this name
            }
        }
        return null;
    }

    /**
     * The codec of a CCSID, or null when there is none.
     */
    static synchronized CodecBase findCodec(int ccsid) {
        Integer key = Integer.valueOf(ccsid);
        CodecBase codec = (CodecBase) codecs.get(key);
        if (codec == null) {
            if (ccsid == 937) {
                codec = new Jdbc937Converter();
            } else {
                Charset cs = charsetFor(ccsid);
                if (cs == null)
                    return null;
                codec = new CharsetCodec(cs);
            }
            codecs.put(key, codec);
        }
        return codec;
    }

    static CodecBase getCodec(int ccsid) {
        CodecBase codec = findCodec(ccsid);
        if (codec == null)
            codec = findCodec(DEFAULT_CCSID);
        return codec;
    }

    public static byte[] encode(int ccsid, char chars[]) {
        return getCodec(ccsid).encodeChars(chars);
    }

    /**
     * Encodes each byte as one char.
     */
    public static byte[] encodeBytes(int ccsid, byte bytes[]) {
        return getCodec(ccsid).encodeLatin1(bytes);
    }

    /**
     * The bytes the chars take in the CCSID.
     */
    public static byte[] convert(int ccsid, char chars[]) {
        return encode(ccsid, chars);
    }

    public static String decode(int ccsid, byte bytes[]) {
        return getCodec(ccsid).decodeString(bytes);
    }

    /**
     * Decodes length bytes from offset into chars and returns the number of chars stored.
     */
    public static int decode(int ccsid, byte bytes[], int offset, int length, char chars[]) {
        return getCodec(ccsid).decodeInto(bytes, offset, length, chars);
    }

    public static String decodeToString(int ccsid, byte bytes[], int offset, int length) {
        return getCodec(ccsid).decodeRange(bytes, offset, length);
    }

    /**
     * The text of the bytes as ASCII bytes.
     */
    public static byte[] toAsciiBytes(int ccsid, byte bytes[], int offset, int length) {
        return getCodec(ccsid).encodeAscii(bytes, offset, length);
    }

    /**
     * The text of the bytes in the platform's default charset.
     */
    public static byte[] toCharStreamBytes(int ccsid, byte bytes[], int offset, int length) {
        return getCodec(ccsid).encodeDefault(bytes, offset, length);
    }

    /**
     * True when the CCSID can take more than one byte for a char, so that a byte count must be
     * taken from the converted bytes rather than from the char count.
     */
    public static boolean needsConversion(int ccsid) {
        CodecBase codec = getCodec(ccsid);
        if (codec instanceof CharsetCodec)
            return ((CharsetCodec) codec).charset.newEncoder().maxBytesPerChar() > 1.0f;
        return true;
    }

    public static boolean isValidCcsid(int ccsid) {
        return findCodec(ccsid) != null;
    }

    /**
     * The CCSIDs that have a codec, as a comma-separated list: those the JDK charsets name by
     * number, 937 and the custom CCSIDs.
     */
    public static String getValidCcsids() {
        TreeSet ccsids = new TreeSet();
        ccsids.add(Integer.valueOf(367));
        ccsids.add(Integer.valueOf(937));
        ccsids.add(Integer.valueOf(1200));
        ccsids.add(Integer.valueOf(1208));
        ccsids.add(Integer.valueOf(13488));
        synchronized (CharsetUtil.class) {
            ccsids.addAll(codecs.keySet());
        }
        for (Iterator it = Charset.availableCharsets().values().iterator(); it.hasNext(); ) {
            Charset cs = (Charset) it.next();
            addNumber(ccsids, cs.name());
            for (Iterator names = cs.aliases().iterator(); names.hasNext(); )
                addNumber(ccsids, (String) names.next());
        }
        StringBuffer sb = new StringBuffer();
        for (Iterator it = ccsids.iterator(); it.hasNext(); ) {
            int ccsid = ((Integer) it.next()).intValue();
            if (!isValidCcsid(ccsid))
                continue;
            if (sb.length() > 0)
                sb.append(", ");
            sb.append(ccsid);
        }
        return sb.toString();
    }

    /**
     * Adds the number of a charset name of the form Cpnnn, IBMnnn or x-IBMnnn.
     */
    private static void addNumber(TreeSet ccsids, String name) {
        String n = name.toLowerCase();
        if (n.startsWith("x-"))
            n = n.substring(2);
        if (n.startsWith("cp"))
            n = n.substring(2);
        else if (n.startsWith("ibm"))
            n = n.substring(3);
        else
            return;
        if (n.startsWith("-"))
            n = n.substring(1);
        if (n.length() == 0)
            return;
        for (int i = 0; i < n.length(); i++)
            if (!Character.isDigit(n.charAt(i)))
                return;
        ccsids.add(Integer.valueOf(Integer.parseInt(n)));
    }

    /**
     * Makes the CCSID convert through the customized table jdbc[ccsid].bin, in the format of
     * jdbc937.bin, for every connection. A table that fails to load is only logged.
     */
    public static void setCustomCcsid(int ccsid) {
        TableConverter converter = new TableConverter() { };
        try {
            converter.loadTable("jdbc" + ccsid + ".bin");
        } catch (IOException e) {
            String errorMsg = "Failed to load conversion table, exception:" + e.getMessage();
            System.out.println(errorMsg);
            DriverManager.println(errorMsg);
            return;
        }
        synchronized (CharsetUtil.class) {
            codecs.put(Integer.valueOf(ccsid), converter);
        }
    }
}
