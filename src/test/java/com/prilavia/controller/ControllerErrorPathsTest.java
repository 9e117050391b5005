/*
 * Runs Controller's main in a separate process through ControllerHome. Each run must end with exit
 * code 1 and an "ERROR: " line holding the expected message. The first test covers failures found
 * while reading the system and parsing scripts. The second covers commands that fail against xvms,
 * and the setting that lets an unreachable xvm pass.
 */
package com.prilavia.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The errors a user meets running Controller's main: each ends the run with its message and exit code 1. */
class ControllerErrorPathsTest {
    private static final String APP = "the processor app in the xvm1 xvm";

    @TempDir
    File dir;

    @Test
    void scriptsThatCannotBeParsedStopBeforeAnythingRuns() throws Exception {
        try (ControllerHome home = new ControllerHome(dir)) {
            // A system name with no folder under systems fails, and the message carries that
            // folder's path.
            assertFails(home.controller("-s", "nope", "-c", "any"), "System '" + new File(home.home, "systems/nope"));

            home.writeScript("syntax", "provision all xvms", "launch xvm1");
            assertFails(home.controller("-s", "orders", "-c", "syntax"), "Line 2: Syntax error: launch the <xvmName> xvm");

            home.writeScript("unknown", "start the processor app in the xvm9 xvm");
            assertFails(home.controller("-s", "orders", "-c", "unknown"), "Line 1: XVM 'xvm9' is not configured in the 'orders' system");
            // Parse errors stop the run before provisioning, so no run folder is created for the
            // system.
            assertFalse(new File(home.home, "run/orders").exists(), "nothing provisioned");
        }
    }

    @Test
    void commandsThatFailAgainstXvmsEndTheRunUnlessAnUnreachableXvmIsTreatedAsNonFatal() throws Exception {
        try (ControllerHome home = new ControllerHome(dir)) {
            final String discovery = "nv.discovery.descriptor=file://" + home.discovery.getAbsolutePath();
            home.writeScript("check", "validate " + APP + " getValue is bye or ciao with greeting");
            // No xvm is launched, so xvm1 is unreachable; this setting turns that into a logged
            // notice and exit code 0.
            home.setConfig(discovery, "nv.controller.treatunreachablexvmasnonfatal=true");
            final ControllerHome.Result passed = home.controller("-s", "orders", "-c", "check");
            assertEquals(0, passed.exitCode, passed.toString());
            assertTrue(passed.output.contains("xvm 'xvm1' is unreachable. configured to ignore"), passed.output);

            home.setConfig(discovery, "nv.controller.xvmlaunchtimeout=10s");
            home.writeScript("up", "provision the xvm1 xvm", "configure the xvm1 xvm", "deploy to the xvm1 xvm", "launch the xvm1 xvm",
                "instruct " + APP + " to setValue with greeting hello");
            // Given as "up,check", the scripts run in order, and check's line numbers start again
            // at 1. The value hello set by up matches neither bye nor ciao.
            assertFails(home.controller("-s", "orders", "-c", "up,check"), "Line 1: getValue is not as expected (expected=[bye, ciao], actual=hello)");

            home.writeScript("await", "wait for 2 seconds with 1 seconds polls until " + APP + " getValue is bye with greeting");
            // Polling every second for 2 seconds never sees bye, so the wait times out and the
            // output shows the last value read.
            final ControllerHome.Result timedOut = assertFails(home.controller("-s", "orders", "-c", "await"), "Line 1: processor getValue timed out after 2s");
            assertTrue(timedOut.output.contains("getValue (with greeting) is 'hello' (not one of [bye]"), timedOut.output);
        }
    }

    private static ControllerHome.Result assertFails(final ControllerHome.Result result, final String message) {
        assertEquals(1, result.exitCode, result.toString());
        assertTrue(result.output.contains("ERROR: " + message), result.toString());
        return result;
    }
}
