package hit.db2compression;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;
import org.junit.jupiter.api.Test;

class LzCodecTest {

  private static void roundTrip(Codec codec, byte[] data) {
    byte[] packed = codec.compress(data, 0, data.length);
    assertArrayEquals(data, codec.decompress(packed, 0, packed.length));
  }

  @Test
  void repetitiveAndRandomDataComeBackUnchangedInBothWidths() {
    byte[] repetitive = new byte[20000];
    for (int i = 0; i < repetitive.length; i++) {
      repetitive[i] = (byte) "SELECT * FROM SYSIBM.SYSTABLES ".charAt(i % 31);
    }
    byte[] random = new byte[9000];
    new Random(7).nextBytes(random);
    for (Codec codec : new Codec[] {new LzCodec(), new LzCodec(16, 8)}) {
      roundTrip(codec, repetitive);
      roundTrip(codec, random);
      roundTrip(codec, new byte[0]);
      assertTrue(codec.compress(repetitive, 0, repetitive.length).length < repetitive.length / 4);
    }
  }
}
