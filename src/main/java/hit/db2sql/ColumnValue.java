/*
 * Holds one column's value for the current row of a result set and converts it on demand into
 * whatever Java type a JDBC getter asks for. readRow fills it from a Db2InputStream. It reads the
 * null indicator and an optional length prefix, then either copies the value bytes or keeps a
 * window into the stream's buffer, and it pre-decodes small integer types and LOB locator handles
 * into intValue. Most getters first hand off to locator, or else fallbackLocator, when one is set.
 * Otherwise they decode the byte window by JDBC type: the descriptor's platform code picks the
 * byte order and its ccsid picks the character decoding. Getters call one another (getInt and
 * getLong through getDouble, getDouble through getBigDecimal), and any unsupported type ends in
 * throwTypeError.
 */
package hit.db2sql;

import hit.db2io.HexInputStream;

import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

class ColumnValue extends BaseHandler {
  /**
   * Reused scratch buffer for character decoding. readRow grows it to hold at least dataLength
   * chars for character columns, and getString decodes into it without allocating, so a character
   * getString depends on readRow having run first.
   */
  private char[] charBuffer = null;
  /**
   * The value occupies rawData[dataOffset, dataOffset + dataLength). rawData is either a private
   * copy starting at 0 or the input stream's own buffer, and it stays null for null or zero-length
   * values.
   */
  private byte[] rawData;
  private int dataOffset, dataLength;
  /**
   * wasNull is reset on every readRow. forceNull is set only by the two-argument constructor, and
   * readRow never changes it.
   */
  public boolean wasNull = false;
  public boolean forceNull = false;
  boolean hasIndicator = false;
  /**
   * Set by readRow for BIT, BOOLEAN, TINYINT, SMALLINT and INTEGER values, and for BLOB and CLOB,
   * where it holds the 4-byte locator read from the row.
   */
  protected int intValue = 0;
  protected HitResultSet resultSet = null;
  Calendar calendar = null;
  /**
   * When non-null, locator takes priority over fallbackLocator in every getter that checks them.
   */
  protected Db2Parameter locator = null;
  protected Db2Parameter fallbackLocator = null;
  /**
   * When set, getBlob and getClob build in-memory objects from these bytes instead of LobBlob or
   * LobClob objects that read through this column.
   */
  private byte[] overrideData = null;

  ColumnValue(HitResultSet resultSet) throws SQLException {
    super();
    this.resultSet = resultSet;
    // The calendar object is shared with the result set, so getTimestamp's clear-and-set calls
    // change the same instance the result set holds.
    calendar = resultSet.calendar;
  }

  ColumnValue(HitResultSet resultSet, boolean wasNull) throws SQLException {
    super();
    this.resultSet = resultSet;
    this.wasNull = wasNull;
    // Records the null state in forceNull as well, because readRow resets wasNull but leaves
    // forceNull alone.
    forceNull = wasNull;
    calendar = resultSet.calendar;
  }

  /**
   * Binary types are returned through a HexInputStream wrapper, and character types are re-encoded
   * by CharsetUtil.toCharStreamBytes. A zero-length value also yields null here, because readRow
   * leaves rawData null in that case.
   */
  final InputStream openStream(ColumnDescriptor descriptor)
      throws SQLException {
    Db2Parameter locatorToUse = locator == null ? fallbackLocator : locator;
    if (locatorToUse != null) {
      if (locatorToUse.isNull())
        return null;
      return locatorToUse.getBinaryStream();
    }
    if (rawData != null && ! wasNull) {
      switch (descriptor.getJdbcType()) {
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY: {
            ByteArrayInputStream bstream = new 
              ByteArrayInputStream(rawData, dataOffset, dataLength);
            return new HexInputStream(bstream);
          }
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
        case Types.CHAR:
          byte[] bytes = CharsetUtil.toCharStreamBytes(
            descriptor.ccsid, rawData, 
            dataOffset, dataLength);
          return new ByteArrayInputStream(bytes);
        default:
          throwTypeError(descriptor);
      }
    }
    return null;
  }

  /**
   * Packed NUMERIC and DECIMAL bytes are unpacked into an unscaled integer and given the
   * descriptor's scale, so the digits 12345 at scale 2 become 123.45. Every other supported type
   * goes through getDouble.
   */
  final BigDecimal getBigDecimal(int scale, ColumnDescriptor descriptor)
      throws SQLException {
    Db2Parameter locatorToUse = locator == null ? fallbackLocator : locator;
    if (locatorToUse != null) {
      if (locatorToUse.isNull())
        return null;
      return locatorToUse.getBigDecimal();
    }
    BigDecimal result = null;
    if (rawData != null && ! wasNull) {
      switch (descriptor.getJdbcType()) {
        case Types.BIT:
        case Types.BIGINT:
        case Types.SMALLINT:
        case Types.INTEGER:
        case Types.LONGVARCHAR:
        case Types.VARCHAR:
        case Types.CHAR:
        case Types.FLOAT:
        case Types.DOUBLE:
        case Types.TINYINT:
        case Types.REAL:
        case Types.BOOLEAN:
          double d = getDouble(descriptor);
          // new BigDecimal(double) keeps the exact binary expansion, so a double 0.1 becomes a
          // long string of digits unless the rescale below trims it.
          result = new BigDecimal(d);
          break;
        case Types.NUMERIC:
          result = new BigDecimal(new BigInteger(
            Db2Util.unpackDecimalUnscaled(rawData, dataOffset, dataLength)),
            descriptor.getScale());
          break;
        case Types.DECIMAL:
          result = new BigDecimal(new BigInteger(
            Db2Util.unpackDecimal(rawData, dataOffset, dataLength)), descriptor.getScale());
          break;
        default:
          throwTypeError(descriptor);
      }
      // Only a positive scale rescales, with half-up rounding: 123.45 at scale 1 becomes 123.5. A
      // scale of 0 or less keeps the value's own scale. result is non-null here because the
      // default branch always throws.
      if (scale > 0)
        result = result.setScale(scale, BigDecimal.ROUND_HALF_UP);
    }
    return result;
  }

  /**
   * Unlike openStream, this returns the stored bytes with no hex wrapping or charset conversion. A
   * BLOB is read fully into memory through getBlob, and its length is narrowed to int.
   */
  public InputStream getRawStream(ColumnDescriptor descriptor)
      throws SQLException {
    Db2Parameter locatorToUse = locator == null ? fallbackLocator : locator;
    if (locatorToUse != null) {
      if (locatorToUse.isNull())
        return null;
      return locatorToUse.getBinaryStream();
    }
    if (rawData != null && ! wasNull) {
      switch (descriptor.getJdbcType()) {
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.VARCHAR:
        case Types.CHAR:
        case Types.LONGVARBINARY:
        case Types.LONGVARCHAR:
          return new ByteArrayInputStream(rawData, dataOffset, dataLength);
        case Types.BLOB:
          Blob b = getBlob(descriptor);
          return new ByteArrayInputStream(b.getBytes(1L, (int) b.length()));
        default:
          throwTypeError(descriptor);
      }
    }
    return null;
  }

  final Blob getBlob(ColumnDescriptor descriptor) throws SQLException {
    Db2Parameter locatorToUse = locator == null ? fallbackLocator : locator;
    if (locatorToUse != null) {
      if (locatorToUse.isNull())
        return null;
      return locatorToUse.getBlob();
    }
    // Null is checked before the type, so a null value of any column type returns null rather than
    // a type error.
    if (wasNull)
      return null;
    if (descriptor.getJdbcType() != Types.BLOB)
      throwTypeError(descriptor);
    if (overrideData != null) {
      return new Db2Blob(overrideData);
    } else {
      return new LobBlob(this, descriptor); 
    }
  }

  /**
   * For non-BLOB columns there is no type check: the stored bytes of any type come back
   * unconverted.
   */
  final byte[] getBytes(ColumnDescriptor descriptor) throws SQLException {
    Db2Parameter locatorToUse = locator == null ? fallbackLocator : locator;
    if (locatorToUse != null) {
      if (locatorToUse.isNull())
        return null;
      return locatorToUse.getBytes();
    }
    if (wasNull)
      return null;
    if (descriptor.getJdbcType() == Types.BLOB) {
      Blob b = getBlob(descriptor);
      return b.getBytes(1L, (int) b.length());
    }
    // A zero-length value is handled first because readRow leaves rawData null then, and the copy
    // below needs a real array.
    if (dataLength == 0)
      return new byte[0];
    // The bytes are copied into a fresh array, so the caller's array stays valid even when rawData
    // is the stream's shared buffer.
    byte[] data = new byte[dataLength];
    System.arraycopy(rawData, dataOffset, data, 0, dataLength);
    return data;
  }

  public Reader getCharacterStream(ColumnDescriptor descriptor) 
      throws SQLException {
    Db2Parameter locatorToUse = locator == null ? fallbackLocator : locator;
    if (locatorToUse != null) {
      if (locatorToUse.isNull())
        return null;
      return locatorToUse.getCharacterStream();
    }
    if (! wasNull && rawData != null) {
      switch (descriptor.getJdbcType()) {
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
        case Types.CHAR: {
            // readRow normally allocates the buffer already; this covers a buffer that is still
            // missing, sized to the declared column length.
            if (charBuffer == null) 
              charBuffer = new char[descriptor.getLength()];
            int len = CharsetUtil.decode(descriptor.ccsid,
              rawData, dataOffset, dataLength, charBuffer);
            // The reader reads straight from charBuffer, not from a copy of it.
            return new CharArrayReader(charBuffer, 0, len);
          }
        case Types.CLOB: // read through the locator, as getRawStream reads a BLOB
          return getClob(descriptor).getCharacterStream();
        default:
          throwTypeError(descriptor);
      } 
    }
    return null;
  }

  final Clob getClob(ColumnDescriptor descriptor) throws SQLException {
    Db2Parameter locatorToUse = locator == null ? fallbackLocator : locator;
    if (locatorToUse != null) {
      if (locatorToUse.isNull())
        return null;
      return locatorToUse.getClob();
    } 
    if (wasNull)
      return null;
    if (descriptor.getJdbcType() != Types.CLOB)
      throwTypeError(descriptor);
    if (overrideData != null) {
      // Replaces the shared charBuffer with one that holds as many chars as overrideData has
      // bytes, and decodes the whole override into it.
      charBuffer = new char[overrideData.length];
      int len = CharsetUtil.decode(descriptor.ccsid, overrideData, 0, 
        charBuffer.length, charBuffer);
      return new InMemoryClob(charBuffer, 0, len);
    } else {
      return new LobClob(this, descriptor); 
    }
  }

  /**
   * Character columns must hold text that Date.valueOf accepts after trimming, in yyyy-[m]m-[d]d
   * form. All other types are converted through getTimestamp and keep its milliseconds.
   */
  final Date getDate(ColumnDescriptor descriptor) throws SQLException {
    Db2Parameter locatorToUse = locator == null ? fallbackLocator : locator;
    if (locatorToUse != null) {
      if (locatorToUse.isNull())
        return null;
      return locatorToUse.getDate();
    }
    int type = descriptor.getJdbcType();
    if (type == Types.CHAR || type == Types.VARCHAR || type == Types.LONGVARCHAR) {
      String s = getString(descriptor);
      return s == null ? null : Date.valueOf(s.trim());
    }
    Timestamp ts = getTimestamp(descriptor);
    return ts != null ? new Date(ts.getTime()) : null;
  }

  /**
   * Decodes the value, and if the third character is '-' it treats the text as mm-dd-yyyy and
   * reorders it to yyyy-mm-dd. Any other text is returned exactly as decoded. This needs at least
   * 10 decoded characters in the reordering case.
   */
  final String formatDate(int encoding) {
    char[] chars = new char[dataLength];
    CharsetUtil.decode(encoding, rawData, dataOffset, dataLength, chars);
    if (chars[2] == '-') {
      char[] chars2 = new char[] {
        chars[6], chars[7], chars[8], chars[9], '-', 
        chars[0], chars[1], '-', chars[3], chars[4] };
      return new String(chars2);
    } else
      return new String(chars);
  }

  /**
   * Locator values are returned without a null check. A null or absent value yields 0. An
   * IOException from a short byte window is swallowed, leaving result at 0.
   */
  final double getDouble(ColumnDescriptor descriptor) throws SQLException {
    Db2Parameter locatorToUse = locator == null ? fallbackLocator : locator;
    if (locatorToUse != null)
      return locatorToUse.getDouble();
    double result = 0;
    try {
      if (rawData == null || wasNull)
        return result;
      switch (descriptor.getJdbcType()) {
        case Types.BIGINT:
          result = getLong(descriptor);
          break;
        case Types.SMALLINT:
          result = getInt(descriptor);
          break;
        case Types.INTEGER:
          result = getInt(descriptor);
          break;
        case Types.LONGVARCHAR:
        case Types.VARCHAR:
        case Types.CHAR:
          // Text that fails to parse as a number is read as a flag: " Yes " trims and lowercases
          // to "yes" and gives 1, while "abc" gives 0.
          String stringValue = getString(descriptor).trim();
          try {
            result = new Double(stringValue).doubleValue();
          } catch(NumberFormatException nfe) {
            // Strings may also get "1", "0", "y", "n", "Yes" or "No"
            String stringValue2 = stringValue.toLowerCase();
            if (stringValue2.equals("true") || stringValue2.equals("yes") 
                || stringValue2.equals("y"))
              result = 1;
            else
              result = 0;
          }
          break;
        case Types.DOUBLE:
          // Platform 3 stores values little-endian: the bytes are reversed and then read as a
          // big-endian IEEE double. Platform 1 has its own encoding, decoded by Db2Util. Other
          // platforms are read big-endian as stored.
          if (descriptor.platform == 3) {
            DataInputStream dostr = new DataInputStream(
              new ByteArrayInputStream(Db2Util.reverseRange(
                rawData, dataOffset, dataLength)));
            result = dostr.readDouble();
          } else if (descriptor.platform == 1) {
            result = Db2Util.decodeDouble(rawData, dataOffset, dataLength);
          } else {
            DataInputStream dostr = new DataInputStream(
              new ByteArrayInputStream(rawData, dataOffset, dataLength));
            result = dostr.readDouble();
          }
          break;
        case Types.DECIMAL:
        case Types.NUMERIC:
          // Get values as doubles
          BigDecimal bd = getBigDecimal(descriptor.getScale(), descriptor);
          if (bd != null)
            result = bd.doubleValue();
          break;
        case Types.BIT:
        case Types.BOOLEAN:
        case Types.TINYINT:
          result = getInt(descriptor);
          break;
        case Types.FLOAT:
        case Types.REAL:
          if (descriptor.platform == 3) {
            DataInputStream dostr = new DataInputStream(
              new ByteArrayInputStream(Db2Util.reverseRange(
                rawData, dataOffset, dataLength)));
            result = dostr.readFloat();
          } else if (descriptor.platform == 1) {
            result = Db2Util.decodeFloat(rawData, dataOffset, dataLength);
          } else {
            DataInputStream dostr = new DataInputStream(
              new ByteArrayInputStream(rawData, dataOffset, dataLength));
            result = dostr.readFloat();
          }
          break;
        default:
          throwTypeError(descriptor);
      }
    } catch (IOException ioe) {
    }
    return result;
  }

  /**
   * Small integer types return intValue, which readRow decoded. Every other type is truncated from
   * getDouble: "3.9" gives 3 and "-3.9" gives -3. Out-of-range values saturate, so a BIGINT of
   * 2^40 becomes Integer.MAX_VALUE.
   */
  final int getInt(ColumnDescriptor descriptor) throws SQLException {
    int result = 0;
    Db2Parameter locatorToUse = locator == null ? fallbackLocator : locator;
    if (locatorToUse != null)
      return locatorToUse.getInt();
    if (wasNull || rawData == null)
      return result;
    switch (descriptor.getJdbcType()) {
      // input stream has been converted to intValue
      case Types.BIT:
      case Types.BOOLEAN:
      case Types.SMALLINT:
      case Types.TINYINT:
      case Types.INTEGER:
        result = intValue;
        break;
      case Types.LONGVARCHAR:
      case Types.VARCHAR:
      case Types.CHAR:
      case Types.BIGINT:
      case Types.FLOAT:
      case Types.DOUBLE:
      case Types.DECIMAL:
      case Types.NUMERIC:
      case Types.REAL:
        // Convert numbers to double and then to an int.
        result = (int) getDouble(descriptor);
        break;
      default:
        throwTypeError(descriptor);
    }
    return result;
  }

  /**
   * Assembles four bytes starting at offset. Bytes 01 02 03 04 give 0x01020304 big-endian, or
   * 0x04030201 when doFlip is true for little-endian data. A top byte of 0x80 or more wraps to a
   * negative int, which matches two's complement.
   */
  private final static int readInt (byte[] data, int offset, boolean doFlip) {
    int i1 = data[offset++] & 0xff;
    int i2 = data[offset++] & 0xff;
    int i3 = data[offset++] & 0xff;
    int i4 = data[offset] & 0xff;
    if (doFlip)
      return (i4 << 24) + (i3 << 16) + (i2 << 8) + i1;
    else
      return (i1 << 24) + (i2 << 16) + (i3 << 8) + i4;
  }

  /**
   * Returns the pre-decoded value with no null, locator or type check.
   */
  final int getIntValue() {
    return intValue;
  }

  /**
   * Allowed only for BLOB and CLOB columns, where intValue is the 4-byte locator that readRow read
   * from the row.
   */
  final int getIntChecked(ColumnDescriptor descriptor) throws SQLException {
    switch (descriptor.getJdbcType()) {
      case Types.BLOB:
      case Types.CLOB:
        break;
      default:
        throwTypeError(descriptor);
    }
    return intValue;
  }

  /**
   * Locator values are returned without a null check, and a null or absent value yields 0.
   */
  final long getLong(ColumnDescriptor descriptor) throws SQLException {
    Db2Parameter locatorToUse = locator == null ? fallbackLocator : locator;
    if (locatorToUse != null)
      return locatorToUse.getLong();
    long result = 0;
    try {
      if (rawData == null || wasNull)
        return result;
      switch (descriptor.getJdbcType()) {
        case Types.BIT:
        case Types.INTEGER:
        case Types.BOOLEAN:
        case Types.SMALLINT:
        case Types.TINYINT:
          result = intValue;
          break;
        case Types.BIGINT:
          int i = dataOffset;
          long i1 = rawData[i++] & 0xff;
          long i2 = rawData[i++] & 0xff;
          long i3 = rawData[i++] & 0xff;
          long i4 = rawData[i++] & 0xff;
          long i5 = rawData[i++] & 0xff;
          long i6 = rawData[i++] & 0xff;
          long i7 = rawData[i++] & 0xff;
          long i8 = rawData[i]   & 0xff;
          // The eight bytes are held as longs so the shifts up to 56 bits don't overflow int
          // arithmetic. Platform 3 puts the first byte lowest (little-endian); other platforms put
          // it highest.
          if (descriptor.platform == 3) 
            result = (i8 << 56)
                     + (i7 << 48)
                     + (i6 << 40)
                     + (i5 << 32)
                     + (i4 << 24)
                     + (i3 << 16) 
                     + (i2 << 8)
                     + i1;
          else 
            result = (i1 << 56)
                     + (i2 << 48)
                     + (i3 << 40)
                     + (i4 << 32)
                     + (i5 << 24)
                     + (i6 << 16)
                     + (i7 << 8)
                     + i8;
          break;
        case Types.LONGVARCHAR:
        case Types.VARCHAR:
        case Types.CHAR:
          String stringValue = getString(descriptor).trim();
          try {
            // Only whole-number text parses here. "3.5" throws, fails the flag test below and
            // yields 0, whereas getDouble would give 3.5.
            result = new Long(stringValue).longValue();
          } catch(NumberFormatException nfe) {
            // Strings may also get "1", "0", "y", "n", "Yes" or "No"
            String stringValue2 = stringValue.toLowerCase();
            if (stringValue2.equals("true") || stringValue2.equals("yes") 
                || stringValue2.equals("y"))
              result = 1;
            else
              result = 0;
          }
          break;
        case Types.DECIMAL:
        case Types.NUMERIC:
          BigDecimal bd = getBigDecimal(descriptor.getScale(), descriptor);
          if (bd != null)
            result = bd.longValue();
          break;
        case Types.FLOAT:
        case Types.DOUBLE:
        case Types.REAL:
          result = (long) getDouble(descriptor);
          break;
        default:
          throwTypeError(descriptor);
      }
    } catch(RuntimeException exc) {
    }  // convert premature EOF from read to 0
    return result;
  }

  /**
   * Null is checked up front, so a null column returns null rather than a boxed 0 or false. FLOAT
   * and REAL are boxed as Float, narrowing the double from getDouble, and TINYINT and SMALLINT are
   * boxed as Integer.
   */
  final Object getObject(ColumnDescriptor descriptor) throws SQLException {
    Db2Parameter locatorToUse = locator == null ? fallbackLocator : locator;
    if (locatorToUse != null) {
      if (locatorToUse.isNull())
        return null;
    } else {
      if (wasNull)
        return null;
    }
    switch (descriptor.getJdbcType()) {
      case Types.BIT:
      case Types.BOOLEAN:
        return new Boolean(getInt(descriptor) != 0);
      case Types.SMALLINT: 
        return new Integer(getInt(descriptor));
      case Types.INTEGER:
        return new Integer(getInt(descriptor));
      case Types.BIGINT:
        return new Long(getLong(descriptor));
      case Types.FLOAT:
        return new Float(getDouble(descriptor));
      case Types.DOUBLE:
        return new Double(getDouble(descriptor));
      case Types.DECIMAL:
      case Types.NUMERIC:
        return getBigDecimal(descriptor.getScale(), descriptor);
      case Types.TINYINT:
        return new Integer(getInt(descriptor));
      case Types.REAL:
        return new Float(getDouble(descriptor));
      case Types.LONGVARCHAR:  
      case Types.VARCHAR:  
      case Types.CHAR:
        return getString(descriptor);
      case Types.BINARY: 
      case Types.VARBINARY:
      case Types.LONGVARBINARY:
        return getBytes(descriptor);
      case Types.DATE:
        return getDate(descriptor);
      case Types.TIME:
        return getTime(descriptor);
      case Types.TIMESTAMP:
        return getTimestamp(descriptor);
      case Types.BLOB:
        return getBlob(descriptor);
      case Types.CLOB:
        return getClob(descriptor);
      default:
        throwTypeError(descriptor);
    }
    // Unreachable, because throwTypeError always throws.
    return null;  // never occur
  }

  /**
   * Two bytes, with doFlip giving little-endian order. The cast sign-extends, so FF FE read
   * big-endian gives -2.
   */
  private final static short readShort (byte[] data, int offset, boolean doFlip) {
    int i1 = data[offset++] & 0xff;
    int i2 = data[offset] & 0xff;
    if (doFlip)
      return (short) ((i2 << 8) + i1);
    else
      return (short) ((i1 << 8) + i2);
  }

  final String getString(ColumnDescriptor descriptor) throws SQLException {
    String result = null;
    Db2Parameter locatorToUse = locator == null ? fallbackLocator : locator;
    if (locatorToUse != null) {
      if (locatorToUse.isNull())
        return null;
      return locatorToUse.getString();
    }
    if (wasNull)
      return null;
    // A zero-length value returns "" before the type switch, whatever the column type.
    if (dataLength == 0)
      return "";
    switch (descriptor.getJdbcType()) {
      case Types.BIT:
      case Types.BOOLEAN:
      case Types.SMALLINT:
      case Types.TINYINT:
      case Types.INTEGER:
        result = String.valueOf(intValue);
        break;
      case Types.BIGINT:
        result = Long.toString(getLong(descriptor));
        break;
      case Types.LONGVARCHAR:
      case Types.VARCHAR:
      case Types.CHAR: {
          // convert the bytes back into character data
          int len = CharsetUtil.decode(descriptor.ccsid,
            rawData, dataOffset, dataLength, charBuffer);
          result = new String(charBuffer, 0, len);
        }
        break;
      case Types.FLOAT:
      case Types.REAL:
        result = Float.toString((float) getDouble(descriptor));
        break;
      case Types.DOUBLE:
        result = Double.toString(getDouble(descriptor));
        break;
      case Types.DECIMAL:
        // get the data directly to get the default precision methods
        result = Db2Util.unpackDecimalScaled(rawData, dataOffset, dataLength, descriptor.getScale());
        break;
      // Goes through getObject and so through getBigDecimal. If any exception occurs, the raw
      // bytes are returned as hex text instead of failing.
      case Types.NUMERIC: {
          Object obj;
          try {
            obj = getObject(descriptor);
            if (obj == null)
              result = null;
            else
              result = obj.toString(); 
          } catch (Exception ex) {
            result = Db2Util.bytesRangeToHex(rawData, dataOffset, dataLength);
          }
        }
        break;
      // A BLOB is rendered as compact hex of all its bytes, and an empty BLOB as "".
      case Types.BLOB:
        Blob b = getBlob(descriptor);
        int length = (int) b.length();
        if (length == 0)
          result = "";
        else
          result = Db2Util.bytesToHexCompact(b.getBytes(1L, length));
        break;
      case Types.CLOB:
        Clob c = getClob(descriptor); 
        length = (int) c.length();
        if (length == 0)
          result = "";
        else
          result = c.getSubString(1L, length);
        break; 
      case Types.BINARY:
      case Types.VARBINARY:
      case Types.LONGVARBINARY:
        result = Db2Util.bytesToHexDigits(rawData, dataOffset, dataLength);
        break;
      case Types.DATE:
        result = formatDate(descriptor.ccsid);
        break;
      case Types.TIME:
        result = formatTime(descriptor.ccsid);
        break;
      case Types.TIMESTAMP:
        result = formatTimestamp(descriptor.ccsid);
        break;
      default:
        throwTypeError(descriptor);
    }
    return result;
  }

  /**
   * Character columns must be in hh:mm:ss form after trimming, for Time.valueOf. Other types keep
   * the full millisecond value from getTimestamp.
   */
  final Time getTime(ColumnDescriptor descriptor) throws SQLException {
    Db2Parameter locatorToUse = locator == null ? fallbackLocator : locator;
    if (locatorToUse != null) {
      if (locatorToUse.isNull())
        return null;
      return locatorToUse.getTime();
    }
    int type = descriptor.getJdbcType();
    if (type == Types.CHAR || type == Types.VARCHAR || type == Types.LONGVARCHAR) {
      String s = getString(descriptor);
      return s == null ? null : Time.valueOf(s.trim());
    }
    Timestamp ts = getTimestamp(descriptor);
    return ts != null ? new Time(ts.getTime()) : null;
  }

  /**
   * Positions 2 and 5 become ':'. When position 7 is 'M', the text is 12-hour hh mm AM/PM: PM
   * hours 01 to 11 get 12 added, positions 6 and 7 become the seconds "00", and "03.15 PM" becomes
   * "15:15:00". AM hours and 12 PM keep their digits. 24-hour text such as "14.05.30" changes only
   * its separators, to "14:05:30". This needs at least 8 decoded characters.
   */
  final String formatTime(int encoding) {
    char[] chars = new char[dataLength];
    CharsetUtil.decode(encoding, rawData, dataOffset, dataLength, chars);
    chars[5] = ':';
    chars[2] = ':';
    if (chars[7] == 'M') {
      if (chars[6] == 'P') {
        if (chars[0] != '1' || chars[1] != '2') {
          // Leading '0' with a second digit of 1 to 8 maps to 13 to 20, and any other second
          // digit, including 9, maps to 21. A leading digit other than '0' maps to 22 for a second
          // digit of 0 and to 23 otherwise.
          if (chars[0] == '0') {
            if (chars[1] == '1') {
              chars[0] = '1';
              chars[1] = '3';
            } else if (chars[1] == '2') {
              chars[0] = '1';
              chars[1] = '4';
            } else if (chars[1] == '3') {
              chars[0] = '1';
              chars[1] = '5';
            } else if (chars[1] == '4') {
              chars[0] = '1';
              chars[1] = '6';
            } else if (chars[1] == '5') {
              chars[0] = '1';
              chars[1] = '7';
            } else if (chars[1] == '6') {
              chars[0] = '1';
              chars[1] = '8';
            } else if (chars[1] == '7') {
              chars[0] = '1';
              chars[1] = '9';
            } else if (chars[1] == '8') {
              chars[0] = '2';
              chars[1] = '0';
            } else {
              chars[0] = '2';
              chars[1] = '1';
            }
          } else if (chars[1] == '0') {
            chars[0] = '2';
            chars[1] = '2';
          } else {
            chars[0] = '2';
            chars[1] = '3';
          }
        }
      }
      chars[6] = '0';
      chars[7] = '0';
    }
    return new String(chars);
  }

  /**
   * Returns null for a null or absent value. For DATE, TIME and TIMESTAMP columns, text that
   * matches neither expected layout gives Timestamp(0) rather than an exception, while character
   * columns throw whatever Timestamp.valueOf throws.
   */
  final Timestamp getTimestamp(ColumnDescriptor descriptor) throws SQLException {
    Db2Parameter locatorToUse = locator == null ? fallbackLocator : locator;
    if (locatorToUse != null) {
      if (locatorToUse.isNull())
        return null;
      return locatorToUse.getTimestamp();
    }
    Timestamp timestamp = null;
    if (rawData != null && ! wasNull) {
      // We check the format and convert to something Java understands
      // (which can still be rejected by Timestamp.valueOf)
      String stringValue = CharsetUtil.decodeToString(descriptor.ccsid, rawData, 
        dataOffset, dataLength);
      switch (descriptor.getJdbcType()) {
        case Types.VARCHAR:
        case Types.CHAR:
        case Types.LONGVARCHAR:
          timestamp = Timestamp.valueOf(getString(descriptor));
          break;
        case Types.DATE:
          try {
            // The calendar is shared with the result set and is cleared before each parse, so
            // fields that are not set here fall back to the Calendar defaults.
            calendar.clear();
            calendar.set(Calendar.YEAR, Integer.parseInt(stringValue.substring(0, 4)));
            // Calendar months count from zero, hence the minus one.
            calendar.set(Calendar.MONTH, Integer.parseInt(stringValue.substring(5, 7)) - 1);
            calendar.set(Calendar.DATE, Integer.parseInt(stringValue.substring(8, 10)));
            timestamp = new Timestamp(calendar.getTime().getTime());
          } catch (Exception ex) {
            // Try for a US format
            try {
              calendar.clear();
              // The fallback reads mm?dd?yyyy positions, where any separator character is skipped.
              // It is reached when the first four characters are not a number, as with a slash in
              // position 2.
              calendar.set(Calendar.YEAR, Integer.parseInt(stringValue.substring(6, 10)));
              calendar.set(Calendar.MONTH, Integer.parseInt(stringValue.substring(0,2)) - 1);
              calendar.set(Calendar.DATE, Integer.parseInt(stringValue.substring(3,5)));
              timestamp = new Timestamp(calendar.getTime().getTime());
            } catch (Exception ex2) {
              timestamp = new Timestamp(0L);
            }
          }
          break;
        case Types.TIME:
          try {
            calendar.clear();
            calendar.set(Calendar.HOUR_OF_DAY,
              Integer.parseInt(stringValue.substring(0, 2)));
            calendar.set(Calendar.MINUTE, Integer.parseInt(stringValue.substring(3, 5)));
            calendar.set(Calendar.SECOND, Integer.parseInt(stringValue.substring(6, 8)));
            timestamp = new Timestamp(calendar.getTime().getTime());
          } catch (Exception ex) {
            // Try for a US format
            try {
              calendar.clear();
              // The fallback reads hh?mm followed by a 'P' at position 6 for afternoon: PM hours
              // below 12 get 12 added, and seconds stay cleared at 0.
              int hour = Integer.parseInt(stringValue.substring(0,2));
              if (stringValue.substring(6,7).equals("P") && hour < 12)
                hour += 12;
              calendar.set(Calendar.HOUR_OF_DAY, hour);
              calendar.set(Calendar.MINUTE, Integer.parseInt(stringValue.substring(3,5)));
              timestamp = new Timestamp(calendar.getTime().getTime());
            } catch (Exception ex2) {
              timestamp = new Timestamp(0L);
            }
          }
          break;
        case Types.TIMESTAMP:
          try {
            calendar.clear();
            calendar.set(Calendar.YEAR, Integer.parseInt(stringValue.substring(0, 4)));
            calendar.set(Calendar.MONTH, Integer.parseInt(stringValue.substring(5, 7)) - 1);
            calendar.set(Calendar.DATE, Integer.parseInt(stringValue.substring(8, 10)));
            calendar.set(Calendar.HOUR_OF_DAY,
              Integer.parseInt(stringValue.substring(11, 13)));
            calendar.set(Calendar.MINUTE, Integer.parseInt(stringValue.substring(14,16)));
            calendar.set(Calendar.SECOND, Integer.parseInt(stringValue.substring(17,19)));
            timestamp = new Timestamp(calendar.getTime().getTime());
            // Six fraction digits at positions 20 to 25 are microseconds, so "123456" becomes
            // 123456000 nanoseconds. The calendar was cleared, so no millisecond part is lost when
            // the nanos are replaced.
            timestamp.setNanos(1000 * Integer.parseInt(stringValue.substring(20, 26)));
          } catch (Exception ex) {
            timestamp = new Timestamp(0L);
          }
          break;
        default:
          throwTypeError(descriptor);
      }
    }
    return timestamp;
  }

  /**
   * Sets the separators at positions 10, 13 and 16 and leaves the fraction after position 19
   * untouched. This needs at least 17 decoded characters.
   */
  final String formatTimestamp(int encoding) {
    char[] chars = new char[dataLength];
    CharsetUtil.decode(encoding, rawData, dataOffset, dataLength, chars);
    // Normalize the separators to the yyyy-mm-dd hh:mm:ss form
    chars[10] = ' ';
    chars[16] = ':';
    chars[13] = ':';
    return new String(chars);
  }

  /**
   * Only character columns are accepted, and their bytes are re-encoded to ASCII through
   * CharsetUtil.
   */
  public InputStream getStreamAscii(ColumnDescriptor descriptor) 
      throws SQLException {
    Db2Parameter locatorToUse = locator == null ? fallbackLocator : locator;
    if (locatorToUse != null) {
      if (locatorToUse.isNull())
        return null;
      return locatorToUse.getBinaryStream();
    }
    if (rawData != null && ! wasNull) {
      switch (descriptor.getJdbcType()) {
        case Types.VARCHAR:
        case Types.CHAR:
        case Types.LONGVARCHAR: {
            byte[] bytes = CharsetUtil.toAsciiBytes(
              descriptor.ccsid, rawData, 
              dataOffset, dataLength);
            return new ByteArrayInputStream(bytes);
          }
        default:
          throwTypeError(descriptor);
      } 
    }
    return null;
  }

  /**
   * Always throws, with SQLState IM001 and a message naming the numeric JDBC type and the type
   * name. That is why code after a call to it in a default branch is never reached.
   */
  private void throwTypeError(ColumnDescriptor descriptor) 
      throws SQLException {
    String sqlState = "IM001";
    String reason = new StringBuffer("getXXX cannot be used to get type ").
      append(descriptor.getJdbcType()).append(" (").
      append(descriptor.getTypeName()).append(").").toString();
    throw new Db2SqlException(reason, sqlState);
  }

  /**
   * A locator's null state takes priority over wasNull, as in the getters.
   */
  final boolean isNull() {
    Db2Parameter locatorToUse = locator == null ? fallbackLocator : locator;
    if (locatorToUse != null)
      return locatorToUse.isNull();
    return wasNull;
  }

  // Input functions 

  // We set the rawData for the incoming rows.
  // Unless the statement is scrollable the data is not copied
  // and must be used immediately.

  public void readRow(Db2InputStream istream, ColumnDescriptor descriptor,
        boolean hasIndicator) throws SQLException, IOException {
      try {
        // Every call starts from a clean state: the declared length, not null, and no data.
        this.hasIndicator = hasIndicator; 
        dataLength = descriptor.getLength();
        wasNull = false;
        rawData = null;
        int indicator;
        // A nullable column counts as null only when flag 1 is set and the indicator byte has its
        // high bit set. Without flag 1, no indicator byte is read and the value is never null.
        if (descriptor.isNullableColumn()) {
          indicator = 0;
          // Set to 255 for negative
          if (descriptor.hasFlag(1)) {
            if ((istream.read() & 0x80) == 0x80)
              indicator = 255;
            else
              indicator = 0;
          }
        } else {
          // A non-nullable column with an indicator must start with 0xff. Any other byte marks an
          // error record, which readError parses and then throws on, except for SQL codes 0 and
          // 445.
          if (hasIndicator) {
            int ind = istream.read();
            if (ind != 0xff)
              readError(istream, descriptor, resultSet.statement);
            // padding byte
            istream.skipBytes(1);
          } 
          indicator = 0;
          // With flag 1, the raw indicator byte itself is compared with 0xff below.
          if (descriptor.hasFlag(1))
            indicator = istream.read();
        }
        // Returns before any data bytes are read, leaving rawData null.
        if (indicator == 0xff) {
          wasNull = true;
          return;
        }
        // Flag 2 marks a varying-length value, whose 2-byte prefix replaces the declared length.
        if (descriptor.hasFlag(2))
          dataLength = istream.readUnsignedShort();
        // Return immediately for 0 length data.
        if (dataLength == 0)
          return;
        // Scrollable statements need a private copy, because the row may be revisited after the
        // stream moves on. Otherwise the value borrows the stream buffer at its current position,
        // and skipBytes moves past it.
        if (resultSet.statement.isScrollable) {
          rawData = new byte[dataLength];
          dataOffset = 0;
          istream.readFully(rawData, 0, dataLength);
        } else {
          rawData = istream.buffer;
          dataOffset = istream.position;
          istream.skipBytes(dataLength);
        }
        // Only these types are decoded now; all others are decoded lazily by the getters.
        switch (descriptor.getJdbcType()) {
          case Types.BIT:
          case Types.BOOLEAN: {
              // Any nonzero byte counts as 1.
              intValue = rawData[dataOffset] != 0 ? 1 : 0;
            }
            break;
          case Types.TINYINT: {
              // Read unsigned, so the range is 0 to 255.
              intValue = rawData[dataOffset] & 0xff;

            }
            break;
          case Types.VARCHAR:
          case Types.CHAR:
          case Types.LONGVARCHAR:
            if (charBuffer == null) 
              charBuffer = new char[descriptor.getLength()];
            // Grows the buffer so it can hold dataLength chars, leaving a larger buffer in place
            // from earlier rows.
            if (charBuffer.length < dataLength) 
              charBuffer = new char[dataLength];
            break;
          case Types.INTEGER: {
              intValue = readInt(rawData, dataOffset, 
                descriptor.platform == 3);
            }
            break;
          case Types.SMALLINT: {
              intValue = readShort(rawData, dataOffset, 
                descriptor.platform == 3);
            }
            break;
          case Types.BLOB:
          case Types.CLOB: {
              // Locators are always same byte order
              intValue = readInt(rawData, dataOffset, false);
            }
            break;
        }
      } catch (IOException ex) {
        // Rethrows with only the message, dropping the original exception's class and cause.
        throw new IOException(ex.getMessage());
      }
    }

    /**
     * Must be called before getBlob or getClob for the override to take effect.
     */
    void setOverrideData(byte[] overrideData) {
      this.overrideData = overrideData;
    }

    // Read an error row

    private final static void readError(Db2InputStream is,
      ColumnDescriptor descriptor, Db2Statement statement) 
      throws SQLException, IOException {

    // The SQL code stays -1 if it cannot be read, which later counts as a negative error code.
    // Platform 3 stores it little-endian.
    int sqlCode = -1;
    String errorMessage = null;
    String sqlState = null;
    String sqlErrP = null;
    try {
      sqlCode = descriptor.platform == 3 
        ? is.readIntLE()
        : is.readInt();
    } catch (Exception exc) {
    }
    // Reads a 5-character SQLSTATE and an 8-character sqlErrP in the fallback ccsid.
    try {
      sqlState = is.readString(descriptor.fallbackCcsid, 5);
      sqlErrP = is.readString(descriptor.fallbackCcsid, 8);

      // The three lines are logged only at trace level 5 or higher, and only for codes other than
      // 100.
      if (statement != null
          && statement.connection.getTraceLevel() >= 5
          && (sqlCode < 0 || sqlCode != 100)) {
        statement.connection.logMessage(new StringBuffer(".sqlCode  = "). 
          append(sqlCode).append(" \"").
          append(Db2Util.sqlCodeMessage(sqlCode)).
          append("\"").toString());
        statement.connection.logMessage(new StringBuffer(".sqlState = \""). 
          append(sqlState).append("\"").toString());
        statement.connection.logMessage(new StringBuffer(".sqlErrP  = \""). 
          append(sqlErrP).append("\"").toString());
      }
      // A byte other than 0xff means a detail section follows. Each field in it is read in order
      // even when it is discarded, so the stream ends up just past the whole record.
      int indicator = is.read();
      if (indicator != 0xff) {
        if (! statement.connection.db2v81) {
          is.readString(statement.connection.ccsidSbc, 18);
        }
        // sqlErrD
        for (int i = 0; i < 6; i++) {
          // These integers use the connection's platform for byte order, not the descriptor's.
          if (statement.connection.platform == 3) {
            is.readIntLE();
          } else {
            is.readInt();
          }
        }
        // 11 - sqlWarn
        is.read(); 
        is.read(); 
        is.read(); 
        is.read(); 
        is.read(); 
        is.read(); 
        is.read(); 
        is.read(); 
        is.read(); 
        is.read();
        is.read();
        // With db2v81, an extra length-prefixed string comes before the two message strings.
        if (statement.connection.db2v81) {
          int dataLength = is.readUnsignedShort();
          is.readString(statement.connection.ccsidSbc, dataLength);
        }
        int dataLength = is.readUnsignedShort();
        if (dataLength > 0) {
          errorMessage = is.readString(descriptor.fallbackCcsid, dataLength);
          statement.connection.logMessage(new StringBuffer("sqlErrM_S 1  = \""). 
            append(errorMessage).append("\"").toString());
        }
        dataLength = is.readUnsignedShort();
        if (dataLength > 0) {
          // When both message strings are present, the second one replaces the first as the
          // exception message.
          errorMessage = is.readString(descriptor.fallbackCcsid, dataLength);
          statement.connection.logMessage(new StringBuffer("sqlErrM_S 2  = \""). 
            append(errorMessage).append("\"").toString());
        }
        if (statement.connection.db2v81) {
          is.readByte();
          // With db2v81, codes 100 and 222 carry one more trailing byte.
          if (sqlCode == 100 || sqlCode == 222) {
            is.readByte();
          }
        }
      }

    } catch (Exception exc) {
      // Any failure while parsing the record, including a missing statement when details follow,
      // becomes an IOException with message "EOF2".
      throw new IOException("EOF2");
    }
    // A negative code throws SQLException with the message, state and code. Code 222 throws
    // IOException "SQLCODE222", and any other positive code except 445 throws IOException "EOF2".
    // Codes 0 and 445 return normally, so readRow goes on with the row.
    if (sqlCode != 0) {
      // 445 is not treated as an error
      if (sqlCode < 0) 
        throw new SQLException(errorMessage, sqlState, sqlCode);
      else if (sqlCode == 222)
        throw new IOException("SQLCODE222");
      else if (sqlCode != 445)
        throw new IOException("EOF2");
    }

  }

}
