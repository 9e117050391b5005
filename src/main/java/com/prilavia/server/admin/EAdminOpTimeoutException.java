package com.prilavia.server.admin;

/**
 * Thrown when an XVM does not answer an admin command within the timeout.
 */
public final class EAdminOpTimeoutException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     * 
     * @param message message
     */
    public EAdminOpTimeoutException(final String message) {
        super(message);
    }
}
