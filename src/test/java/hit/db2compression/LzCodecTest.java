/*
 * Tests LzCodec, in its default form and as LzCodec(16, 8), by compressing and decompressing.
 * Repetitive, random and empty input must come back byte for byte. Repetitive text must shrink
 * below a quarter of its size, and data repeated from far back must cost little even after the
 * window has wrapped.
 */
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
    // 20000 bytes cycling through a 31-character phrase; the short period makes long matches
    // everywhere.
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
      // A quarter of 20000 is 5000, so the packed form must be under 5000 bytes.
      assertTrue(codec.compress(repetitive, 0, repetitive.length).length < repetitive.length / 4);
    }
  }

  @Test
  void bytesRepeatedFromTheWindowAfterItWrapsAreCodedAsFullMatches() {
    // 4150 letters that mostly repeat one of the 40 before them, then their last 3000 once more
    byte[] data = new byte[7150];
    Random random = new Random(1);
    for (int i = 0; i < 4150; i++) {
      data[i] = (byte) (random.nextInt(10) == 0 ? 'a' + random.nextInt(26) : i > 40 ? data[i - 1 - random.nextInt(40)] : 'x');
    }
    // Copying bytes 1150 to 4149 into 4150 onward makes the tail a repeat of data 3000 bytes back.
    System.arraycopy(data, 1150, data, 4150, 3000);
    LzCodec codec = new LzCodec();
    // Compressing the 4150-byte head alone and subtracting gives what the 3000 repeated bytes
    // added to the output.
    int repeatCost = codec.compress(data, 0, 7150).length - codec.compress(data, 0, 4150).length;
    // one 17-bit match per 17 bytes is about 375 bytes
    assertTrue(repeatCost < 400, "the repeated 3000 bytes took " + repeatCost);
    roundTrip(codec, data);
  }
}
