/*
 * Fans command messages out to an optional ProgressMonitor and to the Controller's trace channels,
 * and passes that monitor along on remote commands. Errors go to the monitor, to the
 * troubleshooting trace with an "ERROR: " prefix, and to the controller. Info and warnings go to
 * the monitor and the main trace. Troubleshooting messages go only to the controller's
 * troubleshooting trace.
 */
package com.prilavia.controller;

import com.prilavia.trace.Tracer;

final class ProgressMonitorHelper {

    private final Controller _controller;
    private final ProgressMonitor _progressMonitor;

    /**
     * This no-op monitor replaces a null argument, so every method can call _progressMonitor
     * without a null check.
     */
    private static final ProgressMonitor NULL_PROGRESS_MONITOR = new ProgressMonitor() {
        @Override
        public void onTrace(String msg, Tracer.Level level) {}

        @Override
        public void onError(String msg, Throwable cause) {}
    };

    ProgressMonitorHelper(Controller controller, ProgressMonitor progressMonitor) {
        _controller = controller;
        _progressMonitor = progressMonitor != null ? progressMonitor : NULL_PROGRESS_MONITOR;
    }

    ProgressMonitorHelper(Controller controller) {
        this(controller, null);
    }

    final void error(String message) {
        // The monitor and the troubleshooting trace are notified before Controller.error is
        // called.
        _progressMonitor.onError(message, null);
        _controller.traceForTroubleshooting("ERROR: " + message, Tracer.Level.SEVERE);
        _controller.error(message);
    }

    final void error(String message, Throwable thrown) {
        _progressMonitor.onError(message, thrown);
        _controller.traceForTroubleshooting("ERROR: " + message, Tracer.Level.SEVERE);
        _controller.error(message, thrown);
    }

    final void troubleshootingInfo(String message) {
        _controller.traceForTroubleshooting(message, Tracer.Level.INFO);
    }

    final void troubleshootingSevere(String message) {
        _controller.traceForTroubleshooting(message, Tracer.Level.SEVERE);
    }

    final void info(String message) {
        _progressMonitor.onTrace(message, Tracer.Level.INFO);
        _controller.trace(message, Tracer.Level.INFO);
    }

    final void warning(String message) {
        _progressMonitor.onTrace(message, Tracer.Level.WARNING);
        _controller.trace(message, Tracer.Level.WARNING);
    }

    /**
     * Both overloads append this helper's monitor so the controller can report remote progress to
     * it.
     */
    final Object remoteCommand(String xvmName, String appName, String command, boolean sync,
        boolean waitForXVMToLaunch, int numAppPingAttempts) throws Exception {
        return _controller.remoteCommand(xvmName, appName, command, sync, waitForXVMToLaunch,
            numAppPingAttempts, _progressMonitor);
    }

    final Object remoteCommand(String xvmName, String appName, String command, boolean sync,
        int numAppPingAttempts) throws Exception {
        return _controller.remoteCommand(xvmName, appName, command, sync, numAppPingAttempts,
            _progressMonitor);
    }
}
