/*
 * Unchecked controller error with the fixed message "aborted", created only within this package.
 */
package com.prilavia.controller;

public final class AbortedError extends ControllerError {

    private static final long serialVersionUID = 1L;

    AbortedError() {
        super("aborted");
    }

}
