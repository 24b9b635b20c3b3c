package hit.db2io;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class implements an InputStream that parses binary input to hex.<p>
 * On reading binary data from an arbitrary stream, this stream will
 * hex encode it into a byte stream. If an initial String is provided,
 * that String is pre-pended to the returned stream.
 */
public class HexInputStream extends InputStream {
  private InputStream source    =    null;
  private int     remaining     =      -1;    // If -1 it's unlimited
  private String  pending       =    null;    // pending String to read
  private int     pendingByte   =      -1;    // pending byte to read
  /**
   * Indexed by a 4-bit value, 0 to 15.
   */
  private static final int[] HEX_DIGITS = new int[] { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 65, 66, 67, 68, 69, 70 };
  /**
   * Constructs a new HexInputStream without initial String and without limit.
   * @param source    InputStream to read from.
   */
  public HexInputStream(InputStream source) {
    this(source, null, -1);
  }
  /**
   * Constructs a new HexInputStream.
   * @param source    InputStream to read from.
   * @param initial   String to pre-pend to the data, if any.
   * @param maxbytes  Maximum amount of bytes to read, or -1 for unlimited.
   */
  public HexInputStream(InputStream source, String initial, int maxbytes) {
    this.source = source;
    this.remaining = maxbytes;
    // An empty initial String is treated as none.
    if (initial != null && initial.length() > 0) this.pending = initial;
  }

  public int available() throws IOException {
    int avail =(pendingByte!=-1) ? 1 : 0;
    // Each source byte yields two output chars, so counts are doubled. remaining counts source
    // bytes, not output chars; with 0, EOF follows the prefix.
    if (remaining==-1) avail += source.available()*2; else avail += remaining*2;
    return avail;
  }
  public int read() throws IOException {
    // if a pending String is to be read, return the next char
    if (pending!=null) {
      // Prefix characters come first, one per call, before any source byte is read.
      char c = pending.charAt(0);
      if (pending.length()>1) pending =pending.substring(1); else pending =null;
      return c;
    }
    // if a prior read was done, return the pending hex char
    if (pendingByte != -1) {
      // Second char of a byte. Source bytes are 0 to 255, so % 16 gives the low 4 bits.
      int digit = HEX_DIGITS[pendingByte % 16];
      pendingByte =-1;
      return digit;
    }
    // do we have a set limit ?
    if (remaining > -1) {
      // if so, do we have data remaining to read from source ?
      if (remaining<1) return -1; else remaining--;
    }
    // so, no pending data, read a byte from the source, if available...
    pendingByte = source.read();
    // if we got a byte, return the first digit, store the other for
    // next call to the read() method...
    if (pendingByte!=-1) {
      // The high 4 bits come first; the whole byte stays in pendingByte for the next call.
      return HEX_DIGITS[(pendingByte >> 4) % 16];
    }
    // otherwise, return EOF...
    return -1;
  }
}
