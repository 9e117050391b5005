/*
 * Drives Controller.remoteCommand in-process against an xvm process, with apps a1 and a2, started
 * by StandInXvmProcess and found through a file discovery folder. The home and retry interval are
 * set as system properties, and Config.resetEnvironment applies them before create. close clears
 * them and resets again, so later tests start without them.
 */
package com.prilavia.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prilavia.config.Config;
import com.prilavia.deploy.StandInXvmProcess;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ControllerRemoteCommandTest {
    @TempDir
    File dir;

    private Controller controller;

    @AfterEach
    void close() {
        if (controller != null) {
            controller.close();
        }
        java.lang.System.clearProperty("RUMI.CONTROLLER.HOME");
        java.lang.System.clearProperty("nv.controller.xvmconnectretryinterval");
        Config.resetEnvironment();
    }

    @Test
    void remoteCommandsReachARunningXvmAndReportAnUnreachableOne() throws Exception {
        java.lang.System.setProperty("RUMI.CONTROLLER.HOME", new File(dir, "home").getAbsolutePath());
        // Sets the interval between attempts to reach an xvm to 200ms, which keeps the final
        // unreachable check short.
        java.lang.System.setProperty("nv.controller.xvmconnectretryinterval", "200ms");
        Config.resetEnvironment();
        final String discovery = "file://" + new File(dir, "discovery").getAbsolutePath();
        controller = Controller.create(discovery);
        // The descriptor passed to create comes back unchanged as the resolved one.
        assertEquals(discovery, controller.getResolvedDiscoveryDescriptor());

        try (StandInXvmProcess xvm = StandInXvmProcess.start(dir, "x1", discovery, "a1", "a2")) {
            // connect only (waiting for the launch), then a command to the xvm and one to an app after its ping
            assertNull(controller.remoteCommand("x1", null, null, false, true, 0, null));
            assertEquals("a1,a2", controller.remoteCommand("x1", null, "app_list", true, 0, null));
            assertNull(controller.remoteCommand("x1", "a1", "setValue state \"up and running\"", true, 1, null));
            assertEquals("up and running", controller.remoteCommand("x1", "a1", "getValue state", true, 1, null));
            // getValues returns each name and value joined by ^.
            assertEquals("state^up and running", controller.remoteCommand("x1", "a1", "getValues", true, 1, null));
            // An app_start for an app the xvm does not have surfaces as an exception whose message
            // names the missing app.
            final Exception e = assertThrows(Exception.class, () -> controller.remoteCommand("x1", null, "app_start nope false", true, 0, null));
            assertTrue(e.getMessage().contains("has no app 'nope'"), e.getMessage());

            // a fire-and-forget kill ends it; it is then unreachable
            assertNull(controller.remoteCommand("x1", null, "kill", false, 0, null));
            // Waits for the process to exit, so the next call finds no xvm instead of racing the
            // kill.
            xvm.process.waitFor();
            // With the process gone, a call that carries no command throws
            // XVMUnreachableException.
            assertThrows(XVMUnreachableException.class, () -> controller.remoteCommand("x1", null, null, false, 0, null));
        }
    }
}
