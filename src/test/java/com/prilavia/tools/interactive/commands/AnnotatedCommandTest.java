/*
 * Checks how AnnotatedCommand fills a subclass's annotated fields from an argument array before
 * calling execute. Probe mixes positions, options with and without values, and remaining arguments
 * quoted back into one string. Raw turns option parsing off. Bad command lines must print an error
 * and the usage and skip execute.
 */
package com.prilavia.tools.interactive.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class AnnotatedCommandTest {

    @AnnotatedCommand.Command(keywords = "probe", description = "Records its fields")
    static final class Probe extends AnnotatedCommand {
        @Argument(position = 1, name = "name", required = true)
        String name;
        @Argument(position = 2, name = "count", defaultValue = "3")
        int count;
        @Option(shortForm = 'f', longForm = "flag", defaultValue = "false")
        boolean flag;
        @Option(shortForm = 'o', longForm = "on", defaultValue = "true")
        boolean on;
        @Option(shortForm = 'm', longForm = "mode")
        String mode;
        @RemainingArgs(name = "rest", requoteForSingleString = true)
        String rest;
        final List<String> runs = new ArrayList<String>();

        @Override
        public void execute() {
            runs.add(name + "," + count + "," + flag + "," + on + "," + mode + "," + rest);
        }
    }

    @AnnotatedCommand.Command(keywords = "raw", parseOptions = false)
    static final class Raw extends AnnotatedCommand {
        @Argument(position = 0, name = "target", required = true)
        String target;
        @RemainingArgs(name = "rest")
        String rest;
        String seen;

        @Override
        public void execute() {
            seen = target + "|" + rest;
        }
    }

    @Test
    void fillsPositionsOptionsAndRemainingArgsAndResetsBetweenRuns() {
        Probe probe = new Probe();
        // -f sets flag, --on=false gives a value in the same word, and --mode takes the next word.
        // bob and 7 fill positions 1 and 2. The remaining words are quoted back as "a b" "c\"d",
        // because requoteForSingleString is set.
        probe.run(new String[] { "-f", "--on=false", "--mode", "fast", "bob", "7", "a b", "c\"d" });
        // The second run sees none of bob, 7, fast or the remaining words, so every field is reset
        // to its default (count 3, flag false, on true) or to null before each run.
        probe.run(new String[] { "alice" });
        assertEquals(List.of("bob,7,true,false,fast,\"a b\" \"c\\\"d\"", "alice,3,false,true,null,null"), probe.runs);

        Raw raw = new Raw();
        // With parseOptions off, -x fills position 0 and the rest are joined by single spaces
        // without quotes.
        raw.run(new String[] { "-x", "-v", "--y" });
        assertEquals("-x|-v --y", raw.seen);
    }

    @Test
    void badCommandLinePrintsErrorAndUsageWithoutRunning() {
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream(), errBytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(outBytes, true));
        System.setErr(new PrintStream(errBytes, true));
        Probe probe = new Probe();
        try {
            // Each of these four lines fails before execute: a missing required name, an unknown
            // option, an option with no value, and a count that is not a number.
            probe.run(new String[] { "-f" });
            probe.run(new String[] { "-z", "bob" });
            probe.run(new String[] { "--mode" });
            probe.run(new String[] { "bob", "many" });
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        assertTrue(probe.runs.isEmpty());
        String errors = errBytes.toString();
        assertTrue(errors.contains("Missing required argument <name>"), errors);
        assertTrue(errors.contains("Unknown option '-z'"), errors);
        assertTrue(errors.contains("Option '--mode' needs a value"), errors);
        assertTrue(errors.contains("Invalid value 'many' for count"), errors);
        // Errors are printed without a stack trace, while the usage goes to standard output:
        // options first, the required name in angle brackets, optional count in square brackets,
        // and the remaining words marked with "...".
        assertFalse(errors.contains("\tat "), errors);
        assertTrue(outBytes.toString().contains("probe [-f|--flag] [-o|--on] [-m|--mode <value>] <name> [count] [rest...]"), outBytes.toString());
    }
}
