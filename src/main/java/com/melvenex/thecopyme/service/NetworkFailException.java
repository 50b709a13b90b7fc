/*
 * Checked exception whose three constructors pass an optional message and cause straight to
 * Exception.
 */
package com.melvenex.thecopyme.service;

public class NetworkFailException extends Exception {


    public NetworkFailException() {
    }

    public NetworkFailException(String message) {
        super(message);
    }

    public NetworkFailException(String message, Throwable cause) {
        super(message, cause);
    }
}
