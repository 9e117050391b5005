/*
 * Callback that receives trace messages and errors reported while commands run.
 */
package com.prilavia.controller;

import com.prilavia.trace.Tracer;

public interface ProgressMonitor {
    public void onTrace(String msg, Tracer.Level level);

    public void onError(String msg, Throwable cause);
}
