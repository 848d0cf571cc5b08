/*
 * Encrypts or decrypts a whole file with an AES key derived from a password, writing the result to
 * a second file. The public encrypt and decrypt methods differ only in the cipher mode they pass
 * to one shared routine. That routine derives the key, reads the entire input into memory,
 * transforms it in a single call and then writes it out. A padding failure is reported as an
 * incorrect password; other crypto and I/O failures are wrapped as a general crypto error.
 */
package com.velvomex.library.util.compress;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A utility that encrypts or decrypts files using AES.
 * The key is derived from the password with PBKDF2WithHmacSHA1 and 65536 iterations.
 */
public class CryptoUtils {
  public static final int AES_128 = 128;
  public static final int AES_256 = 256;
  private static final String ALGORITHM = "AES";
  private static final String TRANSFORMATION = "AES";
  /**
   * Shared by every call with the salt below, so the same password and key size always derive the
   * same key.
   */
  private static int pswdIterations = 65536;

  // Salt for the key derivation
  private static byte[] salt = new byte[32];

  public static void encrypt(String key, int keySize, File inputFile, File outputFile)
      throws CryptoException, CryptoIncorrectPasswordException, IOException {
    doCrypto(Cipher.ENCRYPT_MODE, keySize, key, inputFile, outputFile);
  }

  public static void decrypt(String key, int keySize, File inputFile, File outputFile)
      throws CryptoException, CryptoIncorrectPasswordException, IOException {
    doCrypto(Cipher.DECRYPT_MODE, keySize, key, inputFile, outputFile);
  }

  private static void doCrypto(int cipherMode, int keySize, String key, File inputFile,
                               File outputFile) throws CryptoException, CryptoIncorrectPasswordException, IOException {
    FileInputStream inputStream = null;
    FileOutputStream outputStream = null;
    try {
      SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
      // keySize is in bits, so AES_128 gives a 16-byte key and AES_256 a 32-byte key.
      PBEKeySpec spec = new PBEKeySpec(key.toCharArray(), salt, pswdIterations, keySize);
      SecretKey secretKey = factory.generateSecret(spec);
      Key secret = new SecretKeySpec(secretKey.getEncoded(), ALGORITHM);
      Cipher cipher = Cipher.getInstance(TRANSFORMATION);
      cipher.init(cipherMode, secret);
      inputStream = new FileInputStream(inputFile);
      // The whole file goes into one array sized from its current length; readFully throws an
      // EOFException if fewer bytes arrive.
      byte[] inputBytes = new byte[(int) inputFile.length()];
      new DataInputStream(inputStream).readFully(inputBytes);
      byte[] outputBytes = cipher.doFinal(inputBytes);
      // The output file is opened only after doFinal succeeds, so a failed decryption leaves it
      // untouched.
      outputStream = new FileOutputStream(outputFile);
      outputStream.write(outputBytes);
    } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException | IllegalBlockSizeException | InvalidKeySpecException | IOException ex) {
      throw new CryptoException("Error encrypting/decrypting file", ex);
    } catch (BadPaddingException ex) {
      // A wrong password on decryption usually shows up here as invalid padding.
      throw new CryptoIncorrectPasswordException("Error password", ex);
    } finally {
      // IOException from close() escapes unwrapped, which is why the method also declares
      // IOException.
      if (inputStream != null) {
        inputStream.close();
      }
      if (outputStream != null) {
        outputStream.close();
      }
    }
  }

}
