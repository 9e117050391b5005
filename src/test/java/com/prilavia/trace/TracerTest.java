/*
 * Checks that Tracer.get takes a tracer's level from a "<name>.trace" configuration value, read
 * again after Config.resetEnvironment, and otherwise uses INFO. Messages more detailed than the
 * level must not reach System.out.
 */
package com.prilavia.trace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import com.prilavia.config.Config;

class TracerTest {

    @Test
    void levelsComeFromConfigurationAndFilterMessages() {
        System.setProperty("test.tracer.trace", "debug");
        // The configuration is reset after the property is set so the tracer sees it, and reset
        // again in finally so later tests do not.
        Config.resetEnvironment();
        final PrintStream out = System.out;
        final ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            final Tracer configured = Tracer.get("test.tracer");
            assertTrue(configured.debug);
            // At debug level the DEBUG message is printed and the ALL message is not.
            configured.log("debug line", Tracer.Level.DEBUG);
            configured.log("all line", Tracer.Level.ALL);

            final Tracer plain = Tracer.get("test.plain");
            assertEquals(Tracer.Level.INFO, plain.getLevel());
            assertFalse(plain.debug);
            plain.log("verbose line", Tracer.Level.VERBOSE);
            plain.log("info line", Tracer.Level.INFO);

            // This tracer has no setting of its own; its SEVERE message is asserted below not to
            // appear on System.out.
            Tracer.get("test.plain.troubleshooting").log("twice", Tracer.Level.SEVERE);
        } finally {
            System.setOut(out);
            System.clearProperty("test.tracer.trace");
            Config.resetEnvironment();
        }
        final String text = captured.toString();
        assertTrue(text.contains("debug line") && text.contains("info line"));
        assertFalse(text.contains("all line") || text.contains("verbose line") || text.contains("twice"));
    }
}
