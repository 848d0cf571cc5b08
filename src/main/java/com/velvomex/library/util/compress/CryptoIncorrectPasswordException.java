package com.velvomex.library.util.compress;

/**
 * Represents an exception that could be thrown while performing an incorrect password encryption operation.
 */
public class CryptoIncorrectPasswordException extends Exception {

  public CryptoIncorrectPasswordException() {
    super();
  }

  public CryptoIncorrectPasswordException(String message, Throwable cause) {
    super(message, cause);
  }
}
