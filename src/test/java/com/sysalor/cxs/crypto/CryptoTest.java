/*
 * Round-trips data through two ciphers. The EncryptFile and DecryptFile constructors each carry
 * out their whole file job, and IdeaSolar's encryptSolar output is decoded back by decryptSolar
 * for each listed length.
 */
package com.sysalor.cxs.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Round trips of the RC4 file jobs and of IdeaSolar
 */
public class CryptoTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void encryptFileThenDecryptFileGivesClearBack() throws Exception {
    File clear = tmp.newFile("clear.txt");
    File encrypted = new File(tmp.getRoot(), "encrypted.txt");
    File decrypted = new File(tmp.getRoot(), "decrypt.txt");
    // 1000 bytes of i*7, so the clear text is not uniform and any change made by encryption shows.
    byte[] data = new byte[1000];
    for (int i = 0; i < data.length; i++) {
      data[i] = (byte) (i * 7);
    }
    Files.write(clear.toPath(), data);

    new EncryptFile(clear.getPath(), encrypted.getPath());
    new DecryptFile(encrypted.getPath(), decrypted.getPath());

    byte[] enc = Files.readAllBytes(encrypted.toPath());
    // Same length as the input, so the file job adds no padding or header.
    assertEquals(data.length, enc.length);
    assertFalse(Arrays.equals(data, enc));
    assertArrayEquals(data, Files.readAllBytes(decrypted.toPath()));
  }

  @Test
  public void ideaSolarRoundTrip() {
    IdeaSolar solar = new IdeaSolar();
    // <4, ==4, >4 with a padded last block, >4 filling whole blocks
    for (int n : new int[] {0, 1, 3, 4, 5, 11, 12, 13, 20, 100}) {
      byte[] clear = new byte[n];
      for (int i = 0; i < n; i++) {
        clear[i] = (byte) ('a' + i % 26);
      }
      // Output is whole 8-byte blocks: 5 bytes give 8 and 12 give 16. The overload taking an
      // explicit length n must give the same bytes, and decryption must return exactly n bytes, so
      // the padding is dropped again.
      byte[] cipher = solar.encryptSolar(clear, 0);
      assertEquals("length " + n, 0, cipher.length % 8);
      assertArrayEquals("length " + n, cipher, solar.encryptSolar(clear, 0, n));
      assertArrayEquals("length " + n, clear, solar.decryptSolar(cipher, 0));
    }
  }

}
