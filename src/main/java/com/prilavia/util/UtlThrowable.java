package com.prilavia.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Throwable helpers.
 */
public final class UtlThrowable {

    private UtlThrowable() {}

    /**
     * Renders a throwable's stack trace, causes included.
     *
     * @param thrown the throwable
     * @return the stack trace text
     */
    public static String prepareStackTrace(final Throwable thrown) {
        final StringWriter sw = new StringWriter();
        thrown.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
