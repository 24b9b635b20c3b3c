package hit.db2sql;

/**
 * A character codec for one CCSID: decodes the bytes of that CCSID to chars and encodes chars to
 * it. TableConverter implements it over a conversion table, CharsetUtil over a JDK charset.
 */
public abstract class CodecBase {

    /**
     * Decodes charsToConvert bytes from buf1[k] into buf2 and returns the number of chars stored.
     */
    public abstract int decodeInto(byte buf1[], int k, int charsToConvert, char buf2[]);

    public abstract String decodeString(byte buf1[]);

    public abstract String decodeRange(byte abyte0[], int k, int charsToConvert);

    /**
     * Decodes the range and returns its text as ASCII bytes.
     */
    public abstract byte[] encodeAscii(byte abyte0[], int k, int charsToConvert);

    /**
     * Decodes the range and returns its text in the platform's default charset.
     */
    public abstract byte[] encodeDefault(byte bytesToConvert[], int startIndex, int charsToConvert);

    /**
     * Encodes each byte as one char.
     */
    public abstract byte[] encodeLatin1(byte bytesToConvert[]);

    public abstract byte[] encodeChars(char aChar[]);
}
