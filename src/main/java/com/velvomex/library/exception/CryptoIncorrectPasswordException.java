/*
 * Checked exception signalling that a supplied password did not match, optionally carrying a
 * message and cause.
 */
package com.velvomex.library.exception;

/**
 * Exception for incorrect password
 */
public class CryptoIncorrectPasswordException extends Exception {

    public CryptoIncorrectPasswordException(){
    }

    public CryptoIncorrectPasswordException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
