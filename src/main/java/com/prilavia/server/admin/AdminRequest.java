package com.prilavia.server.admin;

import java.io.Serializable;

/**
 * A request from an admin client to an XVM. A handshake carries the client's name in
 * <code>line</code>; a command carries its target (<code>server</code> or an app name) and its
 * command line. A request with id 0 wants no reply.
 */
public final class AdminRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The kinds of request.
     */
    public enum Type {
        /** first request on a connection; the reply carries the xvm name */
        Handshake,
        /** a command line for a target */
        Command,
        /** asks the xvm to send trace records */
        TraceWatchOn,
        /** asks the xvm to stop sending trace records */
        TraceWatchOff
    }

    /** request kind */
    public final Type type;

    /** request id; 0 when no reply is wanted */
    public final long id;

    /** command target */
    public final String target;

    /** command line, or the client name for a handshake */
    public final String line;

    /**
     * Constructor.
     * 
     * @param type kind
     * @param id id, 0 for no reply
     * @param target target
     * @param line command line or client name
     */
    public AdminRequest(final Type type, final long id, final String target, final String line) {
        this.type = type;
        this.id = id;
        this.target = target;
        this.line = line;
    }
}
