/*
 * Unchecked error for controller failures; its constructors are package-private, so only this
 * package creates it.
 */
package com.prilavia.controller;

public class ControllerError extends java.lang.RuntimeException {

    private static final long serialVersionUID = 1L;

    ControllerError(String message) {
        super(message);
    }
    
    ControllerError(String message, Throwable cause) {
        super(message, cause);
    }
}
