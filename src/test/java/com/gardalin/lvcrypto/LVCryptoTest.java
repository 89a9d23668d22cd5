/*
 * Checks the LVCrypto plugin's decryptAES action by encrypting text locally with AES-CBC and
 * having the plugin decrypt it through the CordovaHost bridge. Each test builds its own host, and
 * results are compared as the JavaScript side receives them. A wrong password and a missing
 * ciphertext both come back as the error "Incorrect password".
 */
package com.gardalin.lvcrypto;

import static org.junit.Assert.assertEquals;

import com.gardalin.CordovaHost;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LVCryptoTest {
  // AES/CBC/PKCS5 under the first 16 bytes of the key, zero-padded, as both key and IV
  private static String encrypt(String plainText, String key) throws Exception {
    // Arrays.copyOf truncates longer keys and pads shorter ones with zero bytes; for example,
    // "secret" gives 6 UTF-8 bytes followed by 10 zeros.
    byte[] keyBytes = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16);
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(keyBytes));
    return Base64.getEncoder().encodeToString(cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8)));
  }

  @Test
  public void decryptsWithPassword() throws Exception {
    CordovaHost host = new CordovaHost();
    // The "é" makes the round trip depend on both sides using UTF-8, not just ASCII.
    String text = "123456^John^Doe^Café";
    assertEquals(text, host.exec("LVCrypto", "decryptAES", "secret", encrypt(text, "secret")));
    // Only the first 16 bytes of a longer password count
    assertEquals(text, host.exec("LVCrypto", "decryptAES", "0123456789abcdef-more",
        encrypt(text, "0123456789abcdef")));
  }

  @Test
  public void refusesWrongPasswordAndBadInput() throws Exception {
    CordovaHost host = new CordovaHost();
    assertEquals("error: Incorrect password",
        host.exec("LVCrypto", "decryptAES", "wrong", encrypt("123456^John^Doe", "secret")));
    // Only the password is passed, with no ciphertext, and the plugin answers with the same
    // message as for a wrong password.
    assertEquals("error: Incorrect password", host.exec("LVCrypto", "decryptAES", "secret"));
  }
}
