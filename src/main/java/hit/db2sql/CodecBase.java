package hit.db2sql;

/**
 * A character codec for one CCSID: decodes the bytes of that CCSID to chars and encodes chars to
 * it. TableConverter implements it over a conversion table, CharsetUtil over a JDK charset.
 */
public abstract class CodecBase {

    /**
     * Decodes length bytes from bytes[offset] into chars and returns the number of chars stored.
     */
    public abstract int decodeInto(byte bytes[], int offset, int length, char chars[]);

    public abstract String decodeString(byte bytes[]);

    public abstract String decodeRange(byte bytes[], int offset, int length);

    /**
     * Decodes the range and returns its text as ASCII bytes.
     */
    public abstract byte[] encodeAscii(byte bytes[], int offset, int length);

    /**
     * Decodes the range and returns its text in the platform's default charset.
     */
    public abstract byte[] encodeDefault(byte bytesToConvert[], int startIndex, int length);

    /**
     * Encodes each byte as one char.
     */
    public abstract byte[] encodeLatin1(byte bytesToConvert[]);

    public abstract byte[] encodeChars(char chars[]);
}
