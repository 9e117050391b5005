package com.prilavia.server.admin;

import java.io.Serializable;

/**
 * An XVM's reply to an {@link AdminRequest}: a result, or an error message when the request
 * failed.
 */
public final class AdminReply implements Serializable {
    private static final long serialVersionUID = 1L;

    /** id of the request answered */
    public final long id;

    /** result (null when there is none or on error) */
    public final Serializable result;

    /** error message, null on success */
    public final String error;

    /**
     * Constructor.
     * 
     * @param id request id
     * @param result result
     * @param error error message or null
     */
    public AdminReply(final long id, final Serializable result, final String error) {
        this.id = id;
        this.result = result;
        this.error = error;
    }
}
