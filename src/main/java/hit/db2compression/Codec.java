package hit.db2compression;

/**
 * A codec that packs a range of bytes into a new array and unpacks it again.
 */
public abstract class Codec
{
  public abstract byte [] compress(byte [] data, int offset, int length);

  public abstract byte [] decompress(byte [] data, int offset, int length);
}
