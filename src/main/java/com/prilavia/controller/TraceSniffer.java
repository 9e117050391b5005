package com.prilavia.controller;

/**
 * Callback that is handed each trace message as a string.
 */
public interface TraceSniffer {
    /**
     * Process a trace message.
     */
    void log(String message);
}
