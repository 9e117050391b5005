/*
 * Runs InteractiveTool over replaced System streams with an Owner whose inner command classes and
 * ConfigProperty fields are registered with it. The single test checks, from the printed text:
 * property defaults and overrides, set, help and usage, unknown and failing commands, that nothing
 * after quit runs, and that the start task and close hook run once per run() call.
 */
package com.prilavia.tools.interactive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prilavia.config.Config;
import com.prilavia.tools.interactive.InteractiveTool.ConfigProperty;
import com.prilavia.tools.interactive.commands.AnnotatedCommand;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class InteractiveToolTest {

    /** An owner like ControllerTool: inner command classes and config properties. */
    static final class Owner {
        @ConfigProperty(name = "greeting", defaultValue = "hello", description = "How to greet")
        private String greeting;
        /**
         * The system property set in the test overrides this default of 2 with 5.
         */
        @ConfigProperty(name = "toolTestRetries", defaultValue = "2")
        private int retries;
        final List<String> events = new ArrayList<String>();

        @AnnotatedCommand.Command(keywords = { "greet", "hi" }, description = "Greets someone")
        final class Greet extends AnnotatedCommand {
            @Argument(position = 1, name = "who", required = true)
            String who;

            Greet() {
            }

            @Override
            public void execute() {
                console().info(greeting + " " + who + " x" + retries);
            }
        }

        @AnnotatedCommand.Command(keywords = "fail")
        final class Fail extends AnnotatedCommand {
            @Override
            public void execute() {
                // The exception's message reaches standard error as "Error: boom", and the loop
                // goes on to the next line.
                throw new IllegalStateException("boom");
            }
        }
    }

    /**
     * Swaps System.in, out and err for the run and restores them in finally, so a failing run
     * cannot leave them replaced. Returns standard output first and standard error second.
     */
    private static String[] runTool(InteractiveTool tool, String input) throws Exception {
        InputStream in = System.in;
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream(), errBytes = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(input.getBytes()));
        System.setOut(new PrintStream(outBytes, true));
        System.setErr(new PrintStream(errBytes, true));
        try {
            tool.run();
        } finally {
            System.setIn(in);
            System.setOut(out);
            System.setErr(err);
        }
        return new String[] { outBytes.toString(), errBytes.toString() };
    }

    @Test
    void runsCommandLinesUntilQuitOrEndOfInput() throws Exception {
        // The property is cleared again right after registration, yet both runs print x5, so the
        // value is taken when registerAnnotatedCommands runs, not when the command executes.
        System.setProperty("toolTestRetries", "5");
        Config.resetEnvironment();
        Owner owner = new Owner();
        InteractiveTool tool = new InteractiveTool("Test Tool", null, null);
        try {
            tool.registerAnnotatedCommands(owner);
        } finally {
            System.clearProperty("toolTestRetries");
            Config.resetEnvironment();
        }
        tool.addPreCommandLoopTask(() -> owner.events.add("start"));
        tool.addCloseHook(() -> owner.events.add("close"));

        // Lines after quit must not run, so "greet never" never shows. The unknown command and the
        // failing command only print errors, and the loop continues with the next line.
        String[] result = runTool(tool, "greet bob\nnosuch\nfail\nset\nset greeting \"good day\"\nhi ann\nhelp\nhelp greet\nquit\ngreet never\n");
        String out = result[0], err = result[1];
        assertTrue(out.startsWith("Test Tool"), out);
        assertTrue(out.contains("hello bob x5"), out);
        // A bare set lists each property as name=value, followed by its description in parentheses
        // when one is given.
        assertTrue(out.contains("greeting=hello (How to greet)") && out.contains("toolTestRetries=5"), out);
        assertTrue(out.contains("good day ann x5"), out);
        assertTrue(out.contains("greet, hi: Greets someone") && out.contains("quit: Leaves the tool"), out);
        assertTrue(out.contains("Usage:\n  greet <who>"), out);
        assertFalse(out.contains("never"), out);
        assertTrue(err.contains("Unknown command 'nosuch'"), err);
        assertTrue(err.contains("Error: boom"), err);
        assertEquals(List.of("start", "close"), owner.events);

        // end of input ends the loop as quit does
        result = runTool(tool, "greet eve");
        assertTrue(result[0].contains("good day eve x5"), result[0]);
        assertEquals(List.of("start", "close", "start", "close"), owner.events);
    }
}
