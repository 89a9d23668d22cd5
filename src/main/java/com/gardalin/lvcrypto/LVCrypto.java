/*
 * Implements a Cordova plugin action, "decryptAES", that turns a Base64 AES ciphertext and a
 * password from JavaScript back into text. execute routes the call to decryptAES, which reads the
 * arguments and passes them to decrypt(String, String). That method Base64-decodes the text,
 * builds a 16-byte key with getKeyBytes and runs the byte-level AES/CBC/PKCS5Padding decrypt. The
 * UTF-8 result is returned through the callback. encrypt(String, String) mirrors this path in the
 * other direction and produces Base64 output, and testCrypt checks decryption against fixed
 * samples.
 */
package com.gardalin.lvcrypto;

import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class LVCrypto extends CordovaPlugin
{

  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView)
  {
    super.initialize(cordova, webView);
  }

  @Override
  public boolean execute(String action, JSONArray data, CallbackContext cb) throws JSONException
  {
    // Only "decryptAES" sets true; returning false for any other action makes Cordova report it to
    // JavaScript as an invalid action.
    boolean ret = false;

    if(action.equals("decryptAES")) { ret = true; decryptAES(data, cb);}

    return ret;
  }

	/**
	 * All three constants are shared by the encrypt and decrypt paths, so changing one changes
	 * both directions.
	 */
	final private String characterEncoding = "UTF-8";
	final private String cipherTransformation = "AES/CBC/PKCS5Padding";
	final private String aesEncryptionAlgorithm = "AES";
  
  private void decryptAES(JSONArray data, CallbackContext cb)
  {
    try
    {
      // Argument 0 is the password and argument 1 the ciphertext; getString throws JSONException
      // when either is missing, and the catch below handles it.
      String password = data.getString(0);
      String encryptedText = data.getString(1);

      String decrypted = decrypt(encryptedText, password);

      cb.success(decrypted);
    }catch(Exception e)
    {
      // Every exception reaches this one message, so a missing argument, malformed Base64 or a
      // ciphertext of the wrong length is also reported as "Incorrect password".
      cb.error("Incorrect password");
    }
  }

  private byte[] decrypt(byte[] cipherText, byte[] key, byte [] initialVector) throws NoSuchAlgorithmException, NoSuchPaddingException,
      InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
      // A new Cipher is created on each call, so no cipher state is carried between calls.
      Cipher cipher = Cipher.getInstance(cipherTransformation);
      SecretKeySpec secretKeySpec = new SecretKeySpec(key, aesEncryptionAlgorithm);
      // AES in CBC mode needs a 16-byte IV; callers pass the 16-byte array from getKeyBytes.
      IvParameterSpec ivParameterSpec = new IvParameterSpec(initialVector);
      cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
      // doFinal throws IllegalBlockSizeException when the input is not a multiple of 16 bytes and
      // BadPaddingException when the final block's padding does not check out.
      return cipher.doFinal(cipherText);
  }

  private byte[] encrypt(byte[] plainText, byte[] key, byte [] initialVector) throws NoSuchAlgorithmException, NoSuchPaddingException,
      InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
      Cipher cipher = Cipher.getInstance(cipherTransformation);
      SecretKeySpec secretKeySpec = new SecretKeySpec(key, aesEncryptionAlgorithm);
      IvParameterSpec ivParameterSpec = new IvParameterSpec(initialVector);
      cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
      return cipher.doFinal(plainText);
  }

  // Pads or truncates the UTF-8 password to a 16-byte AES key
  private byte[] getKeyBytes(String key) throws UnsupportedEncodingException{
      // Example: "abc" gives 3 bytes followed by 13 zero bytes; a 20-byte password keeps only its
      // first 16 bytes, and a multi-byte UTF-8 character can be cut at that boundary.
      byte[] keyBytes= new byte[16];
      byte[] parameterKeyBytes= key.getBytes(characterEncoding);
      System.arraycopy(parameterKeyBytes, 0, keyBytes, 0, Math.min(parameterKeyBytes.length, keyBytes.length));
      return keyBytes;
	}

  // The key bytes are used as the IV as well
  private String encrypt(String plainText, String password) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
      byte[] plainTextBytes	= plainText.getBytes(characterEncoding);
      byte[] keyBytes	= getKeyBytes(password);
      // Base64.DEFAULT wraps its output with line breaks; the encoded bytes are all ASCII, so the
      // default-charset String constructor reads them unchanged.
      return new String (Base64.encode(encrypt(plainTextBytes,keyBytes, keyBytes), Base64.DEFAULT));
  }

  private String decrypt(String encryptedText, String password) throws GeneralSecurityException, IOException {
      // Base64.decode accepts the line breaks that DEFAULT encoding adds and throws
      // IllegalArgumentException on bad input, which decryptAES's catch-all also handles.
      byte[] cipheredBytes = Base64.decode(encryptedText, Base64.DEFAULT);
      byte[] keyBytes	= getKeyBytes(password);
      // Decoding with the String constructor replaces invalid UTF-8 sequences instead of throwing.
      return new String(decrypt(cipheredBytes,keyBytes,keyBytes), characterEncoding);
  }

  /**
   * Decrypts three fixed ciphertexts with one fixed password, prints each plaintext and whether it
   * equals the matching expected string.
   */
  private void testCrypt(String args[])
  {
    String[] trials = {
        "SHu1+tYQAoqXFRLO8osui9MOeRYGVhxPVGF8Fy2M5+QGNrvJqlDGzfuNGkM+TiShyQtGIGU0Qo39jjdfc6s4K8qswmVpEUt8N5whTkbM6Jjrl/M7lAIpcDcYWKrzycJ5WZhrl1tshEaN2KG8ezNisJss/aDKrJv2J2DaERp1X3g=",
        "RDw7jYW9hcMcHeqGxczE6epJGks94HavN6sPGALt2TBH7UZBJ+kNWtD55qW1Mfn0ppWhqOEdFWi1ML9SlB3hR4YCYkCrPcfiU9l9JahqhPsLEbcUn1ErV0YH8qdRpiALJsN2BkgGdlnwOJFlZgGAjHO4JVULquFu0e+qnYfTxucn56UTEGKxlQ/qyxLjuTIQ2kDOsQTw57Lr+t6XyF0cH5dqbpjAmyKXwYZwLP/m5HM=",
        "ZhGF8REwz4Q+4Ib5p96FoKz6Ulml3G/BWcE9754vmHSSR2zqckkOPC6TcVFP6ZIxlabpNXfcn4u1/ViBwOB7kNHZH4CLDm6x9nvGAI8/p2Nx/JJtJHwkSHfaXfZXju4cTK0t9zPaufZ15MPuZjW1WWKJQKg/hv/KbxaFTJ+EKk8o6qDLGyvLE/Xx1VRi5xdO0KxCysGEAwq+YsjeMch+dw=="};

    String[] results = {
        "BadgeID^CustomerID^First Name^Last Name^Title^Company^Address 1^Address 2^City^State^Zip^Country^Phone^Fax^Email",
        "123456^CustomerID^John^Doe^Placeholder Name^Example Corp^100 Example Ave.^Suite 208^Mandeville^LA^70471^United States^555-555-0100^555-555-0101^postmaster@leads.example",
        "234567^CustomerID^John^Bloggs^Placeholder Name^Example Corp^1 Example Walk^Suite 209^Dublin^^1^Ireland^+353 1 555-0100^+353 1 555-0101^postmaster@leads.example"};

    // The bound 3 matches the length of both trials and results.
    for(int i = 0; i < 3; i++)
    try
    {
      String d = decrypt(trials[i], "PASSWORD_PLACEHOLDER");
      System.out.println(d);
      if(d.equals(results[i]))
        System.out.println("passes");
      else
        System.out.println("FAILED");
    } catch (Exception e)
    {
      e.printStackTrace();
      // The first exception stops the run, so the remaining samples are not tried.
      break;
    }
  }
}
