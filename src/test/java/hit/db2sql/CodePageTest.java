package hit.db2sql;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Character data in the CCSID a connection names (ccsid): the SQL text and the parameters go out
 * in it, and the stand-in returns the rows in it. A connection in CCSID 1208 writes and reads the
 * same rows, so that the two directions cannot hide each other's faults.
 */
class CodePageTest extends StandInTestBase
{
  /**
   * Writes text through a connection with the given options (in the SQL text and as parameters)
   * and through a connection in CCSID 1208, and reads every row back through both.
   */
  private static void roundTrip(String options, String table, String text) throws Exception
  {
    try (Connection c = connect(options); Connection utf8 = connect(";ccsid=1208")) {
      c.createStatement().executeUpdate("CREATE TABLE " + table + " (I INTEGER, C CHAR(12), V VARCHAR(40))");
      c.createStatement().executeUpdate("INSERT INTO " + table + " VALUES (1, '" + text.substring(0, 4) + "', '" + text + "')");
      for (Connection writer : new Connection[] {c, utf8}) {
        PreparedStatement ps = writer.prepareStatement("INSERT INTO " + table + " VALUES (?, ?, ?)");
        ps.setInt(1, writer == c ? 2 : 3);
        ps.setString(2, text.substring(0, 4));
        ps.setString(3, text);
        ps.executeUpdate();
      }
      for (Connection reader : new Connection[] {c, utf8}) {
        ResultSet rs = reader.createStatement().executeQuery("SELECT C, V FROM " + table + " ORDER BY I");
        for (int i = 1; i <= 3; i++) {
          assertTrue(rs.next());
          assertEquals(text.substring(0, 4), rs.getString(1).trim()); // CHAR(12): 12 bytes, blank-padded
          assertEquals(text, rs.getString(2));
        }
      }
    }
  }

  @Test
  void ebcdicCcsid37() throws Exception
  {
    // [ ] ! ^ | sit elsewhere in CCSID 37 than in 500, the CCSID of the default connection
    roundTrip(";ccsid=37", "CP37", "[a]!^|\u00e4\u00df\u00a2 ok");
  }

  @Test
  void ccsid937ThroughJdbc937Converter() throws Exception
  {
    assertTrue(CharsetUtil.findCodec(937) instanceof Jdbc937Converter);
    roundTrip(";ccsid=937", "CP937", "ab\u4e2d\u6587\u53f0\u7063 mixed");
  }

  @Test
  void encodeBytesTakesEachByteAsItsLatin1Char() throws Exception
  {
    for (int ccsid : new int[] {500, 937}) // a JDK charset and TableConverter's table
      assertArrayEquals(CharsetUtil.encode(ccsid, "A\u00e4\u00e9".toCharArray()),
          CharsetUtil.encodeBytes(ccsid, new byte[] {'A', (byte) 0xE4, (byte) 0xE9}), "CCSID " + ccsid);
  }

  @TempDir
  Path tables;

  @Test
  void customCcsidConvertsThroughItsTable() throws Exception
  {
    Charset ibm1140 = Charset.forName("IBM01140");
    try (DataOutputStream out = new DataOutputStream(new FileOutputStream(tables.resolve("jdbc1140.bin").toFile()))) {
      for (short[] section : table(ibm1140))
        for (short s : section) out.writeShort(s);
    }
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] {tables.toUri().toURL()}, loader));
    try {
      roundTrip(";ccsid=1140;custom_ccsid=1140", "CP1140", "\u20ac [a]!^|\u00e4\u00df");
    } finally {
      Thread.currentThread().setContextClassLoader(loader);
    }
    assertTrue(CharsetUtil.findCodec(1140) instanceof TableConverter);
  }

  /**
   * A single-byte charset as a conversion table in TableConverter's format: section 0 decodes the
   * bytes, section 1 encodes the chars below 256, section 3 picks by a char's high byte the
   * section that encodes it (4: none, every char the substitute 0x3F).
   */
  private static List<short[]> table(Charset cs)
  {
    List<short[]> t = new ArrayList<>();
    for (int i = 0; i < 5; i++) t.add(new short[256]);
    java.util.Arrays.fill(t.get(3), (short) 4);
    java.util.Arrays.fill(t.get(4), (short) 0x3F);
    CharsetEncoder encoder = cs.newEncoder();
    for (int b = 0; b < 256; b++)
      t.get(0)[b] = (short) new String(new byte[] {(byte) b}, cs).charAt(0);
    for (int c = 0; c < 0x10000; c++) {
      if (Character.isSurrogate((char) c)) continue;
      short code = 0x3F;
      try {
        ByteBuffer b = encoder.encode(CharBuffer.wrap(new char[] {(char) c}));
        code = (short) (b.get(0) & 0xFF);
      } catch (java.nio.charset.CharacterCodingException e) {
        if (c >= 256) continue;
      }
      if (c < 256) {
        t.get(1)[c] = code;
        continue;
      }
      if (t.get(3)[c >> 8] == 4) {
        t.get(3)[c >> 8] = (short) t.size();
        short[] s = new short[256];
        java.util.Arrays.fill(s, (short) 0x3F);
        t.add(s);
      }
      t.get(t.get(3)[c >> 8])[c & 0xFF] = code;
    }
    return t;
  }
}
