package com.prilavia.server.mon.cnc;

import com.prilavia.trace.Tracer;

import java.io.Serializable;

/**
 * One trace line of an XVM, sent to admin clients while they watch its trace.
 */
public final class SrvMonTraceRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long _threadId;
    private final long _processId;
    private final String _hostAddress;
    private final long _timestamp;
    private final Tracer.Level _level;
    private final String _trace;

    /**
     * Constructor.
     * 
     * @param threadId id of the thread that traced
     * @param processId xvm process id
     * @param hostAddress xvm host address
     * @param timestamp time of the trace (ms since the epoch)
     * @param level trace level
     * @param trace trace text
     */
    public SrvMonTraceRecord(final long threadId, final long processId, final String hostAddress, final long timestamp, final Tracer.Level level, final String trace) {
        _threadId = threadId;
        _processId = processId;
        _hostAddress = hostAddress;
        _timestamp = timestamp;
        _level = level;
        _trace = trace;
    }

    /**
     * Gets the id of the thread that traced.
     * 
     * @return thread id
     */
    public final long getThreadId() {
        return _threadId;
    }

    /**
     * Gets the xvm process id.
     * 
     * @return process id
     */
    public final long getProcessId() {
        return _processId;
    }

    /**
     * Gets the xvm host address.
     * 
     * @return host address
     */
    public final String getHostAddress() {
        return _hostAddress;
    }

    /**
     * Gets the time of the trace.
     * 
     * @return ms since the epoch
     */
    public final long getTimestamp() {
        return _timestamp;
    }

    /**
     * Gets the trace level.
     * 
     * @return level
     */
    public final Tracer.Level getLevel() {
        return _level;
    }

    /**
     * Gets the trace text.
     * 
     * @return text
     */
    public final String getTrace() {
        return _trace;
    }
}
