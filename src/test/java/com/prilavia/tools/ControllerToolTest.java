/*
 * Runs ControllerTool through ControllerHome in an empty temporary directory that each test gets
 * anew, types command lines into it and checks the text it prints. The first test runs a whole
 * session: it picks a system, builds a script by typing step lines, steps through it, then works
 * the xvm directly and stops it. The second test counts the messages a user gets when no system or
 * script has been chosen. The third keeps one tool process open through Console, because trace and
 * stats only end on an interrupt signal and the timeout case needs the xvm paused. The xvm's pid
 * is read from its advertisement file, so the test can signal the xvm or wait for it to exit.
 */
package com.prilavia.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prilavia.controller.ControllerHome;
import com.prilavia.deploy.StandInXvmProcess;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ControllerToolTest {
    /**
     * Class name handed to home.run and home.start to name the program they drive.
     */
    private static final String TOOL = ControllerTool.class.getName();

    /**
     * JUnit fills this with a new directory for each test; open() builds the home over it and
     * close() releases it, so no system, script or result carries from one test to the next.
     */
    @TempDir
    File dir;

    private ControllerHome home;

    @BeforeEach
    void open() throws Exception {
        home = new ControllerHome(dir);
    }

    @AfterEach
    void close() throws Exception {
        home.close();
    }

    @Test
    void aSessionBuildsAndRunsAScriptThenWorksTheXvm() throws Exception {
        // The whole session is one block of input ending in a newline, so the final quit is a
        // complete line. Once "switch orders" has run, each step line such as "provision the xvm1
        // xvm" is added to the working script rather than run. "step 2" and "go" then execute it,
        // and the lines after the two go's work the xvm by hand.
        final ControllerHome.Result result = home.run(TOOL, String.join("\n",
                "systems",
                "switch orders",
                "systems",
                "provision the xvm1 xvm",
                "configure the xvm1 xvm",
                "deploy to the xvm1 xvm",
                "launch the xvm1 xvm",
                "instruct the processor app in the xvm1 xvm to setValue with greeting hi",
                "collect getValues from the processor app in the xvm1 xvm record as values",
                "step 2",
                "script",
                "go",
                "go",
                "listAppCommands xvm1 processor value",
                "invoke xvm1 processor setValue greeting \"hello world\"",
                "invoke xvm1 processor get greeting",
                "xvms",
                "stop xvm1",
                "quit") + "\n");
        final String out = result.output;
        assertEquals(0, result.exitCode, out);
        // The prompt is "> ". Before the switch, "systems" lists orders without a mark; after it,
        // orders has the "* " mark, and the switch also echoes the currentSystem setting it
        // changed.
        assertTrue(out.contains("  orders\n> Switched to system 'orders'\ncurrentSystem=orders\n> * orders\n"), out);
        // The first step line typed becomes entry 0, and "*" marks the pointer at it, since
        // nothing has run yet.
        assertTrue(out.contains("Command added.\n* 0:provision the xvm1 xvm\nUse 'go' or 'step' to execute."), out);
        // step 2 ran provision and configure only; the pointer marks deploy
        assertTrue(out.contains(">   0:provision the xvm1 xvm\n  1:configure the xvm1 xvm\n* 2:deploy to the xvm1 xvm\n  3:launch"), out);
        // A go resuming at the pointer prints each entry it runs between dots, starting at entry 2
        // and passing the instruct step at entry 4.
        assertTrue(out.contains("...2:deploy to the xvm1 xvm...") && out.contains("...4:instruct"), out);
        assertTrue(out.contains("> end of script\n"), out);
        // "record as values" on the collect step leaves one file per key under values in a run
        // folder below results. Exactly one run folder is expected, its name must not be the text
        // "null", and the greeting file holds the hi that the instruct step set.
        final File[] runs = new File(home.system, "results").listFiles();
        assertEquals(1, runs.length);
        assertFalse(runs[0].getName().equals("null"));
        assertEquals("hi", Files.readString(new File(runs[0], "values/greeting").toPath()).trim());

        // The filter word "value" selects all three commands the processor app lists.
        assertTrue(out.contains("Found '3 commands:\nsetValue, getValue, getValues\n"), out);
        // The quotes keep hello world as one argument. The setValue reply is the value it replaced
        // (hi, from the script), and the following get returns hello world.
        assertTrue(out.contains("Success: hi\n") && out.contains("Success: hello world\n"), out);
        // The xvms report also lists xvm2 and its backup app from the config, under a heading of
        // its own, because xvm2 was never launched and so never discovered.
        assertTrue(out.contains("...XVM 'xvm1' (Y, Open) {\n......App 'processor' (Y, Started) {"), out);
        assertTrue(out.contains("XVMs In Config But Not Discovered\n---------------------------------\n...XVM 'xvm2' {\n......App 'backup' \n...}"), out);
        // stop ended the xvm
        final long pid = xvmPid();
        // xvmPid returns -1 once the advertisement file is gone, and then the check is skipped.
        // Otherwise completeOnTimeout waits at most 20 seconds and yields the handle itself if the
        // process is still running, so isAlive fails the test.
        if (pid > 0) {
            ProcessHandle.of(pid).ifPresent(p -> assertFalse(p.onExit().completeOnTimeout(p, 20, TimeUnit.SECONDS).join().isAlive()));
        }
    }

    @Test
    void errorsAUserMeets() throws Exception {
        // Every line here runs with no system switched and no script loaded, so each one should
        // end in an error or a usage text, not an action.
        final String out = home.run(TOOL, String.join("\n",
                "provision all xvms", "script", "go", "step", "rewind", "clear", "truncate 1", "load demo", "run demo",
                "switch nosuch", "stop xvm1", "kill xvm1", "listAppCommands xvm1 processor", "invoke xvm1 processor get",
                "trace xvm1", "stats xvm1", "help launch", "quit") + "\n").output;
        // The counts are exact, so a command that starts printing a different message, or prints
        // one twice, changes a total and fails the test.
        assertEquals(1, count(out, "No working script. select a system or load a script"), out);
        assertEquals(6, count(out, "Error: no working script. select a system or load a script"), out);
        assertEquals(2, count(out, "Error: no working system. set a working system via the 'switch' command"), out);
        assertTrue(out.contains("Error: invalid system 'nosuch'"), out);
        // Six lines name xvm1 (stop, kill, listAppCommands, invoke, trace, stats), and nothing has
        // launched it, so each one reports it as unknown.
        assertEquals(6, count(out, "<unknown XVM 'xvm1'>"), out);
        // help on a step keyword prints the step's form with its placeholder.
        assertTrue(out.contains("Usage:\n  launch the <xvmName> xvm"), out);
    }

    @Test
    void traceAndStatsRunUntilAnInterruptAndAHungXvmTimesOut() throws Exception {
        // The poke script is stored in the home so that a second controller, run below, can
        // execute it while this tool is tracing.
        home.writeScript("poke", "instruct the processor app in the xvm1 xvm to setValue with poked yes");
        // The -D setting presets currentSystem, so this session needs no switch before typing step
        // lines.
        final Console console = new Console(home.start(TOOL, List.of("-DcurrentSystem=orders")));
        // The five lines go in one write; await then blocks until "Done." shows the script has
        // finished.
        console.send("provision the xvm1 xvm\nconfigure the xvm1 xvm\ndeploy to the xvm1 xvm\nlaunch the xvm1 xvm\ngo");
        console.await("Done.");
        console.send("listAppCommands xvm1 nosuch");
        console.await("<unknown app 'nosuch' in XVM 'xvm1'>");

        // trace shows what another controller makes the xvm do
        console.send("trace xvm1");
        console.await("*** Press CTRL-C to stop ***");
        // A second ControllerTool run against the same system executes poke. The open trace must
        // show the VERBOSE record of the setValue it caused, which shows that trace reports what
        // other controllers make the xvm do.
        assertEquals(0, home.controller("-s", "orders", "-c", "poke").exitCode);
        console.await("(VERBOSE)...'setValue poked yes' for processor");
        // trace and stats keep printing until interrupted; after each interrupt the prompt must
        // come back, and "systems" shows the session is still on orders.
        console.interrupt();
        console.send("stats xvm1 processor -a -s=false");
        console.await("Engine 'processor'");
        console.interrupt();
        console.send("systems");
        console.await("* orders");

        // With a one-second timeout and the xvm paused by STOP, the invoke cannot be answered in
        // time. CONT runs in finally so the xvm resumes even when await fails; otherwise the
        // paused process would be left behind.
        console.send("set xvmCommandTimeout 1");
        console.await("xvmCommandTimeout=1");
        signal("STOP", xvmPid());
        try {
            console.send("invoke xvm1 processor get poked");
            console.await("Command timed out. Try issuing 'set xvmCommandTimeout <seconds>' to a higher value?");
        } finally {
            signal("CONT", xvmPid());
        }
        console.send("quit");
        // quit must end the tool process within 30 seconds.
        assertTrue(console.process.waitFor(30, TimeUnit.SECONDS));
    }

    /** The ControllerTool process: lines to its input, its output gathered by a thread. */
    private static final class Console {
        /**
         * The process whose standard input send writes to and whose standard output the reader
         * thread copies into output.
         */
        final Process process;
        /**
         * StringBuffer because the reader thread appends while the test thread searches and
         * deletes; its methods are synchronized.
         */
        final StringBuffer output = new StringBuffer();

        Console(final Process process) {
            this.process = process;
            final Thread reader = new Thread(() -> {
                final byte[] buf = new byte[8192];
                try (InputStream in = process.getInputStream()) {
                    // With an 8192-byte buffer, read returns at least one byte or -1 at end of
                    // stream, so the loop ends when the process closes its output.
                    for (int n; (n = in.read(buf)) > 0;) {
                        output.append(new String(buf, 0, n, StandardCharsets.UTF_8));
                    }
                } catch (IOException e) {
                    // An I/O error is appended as text, so the message of a later failing await
                    // shows it.
                    output.append(e);
                }
            });
            // A daemon thread does not keep the test JVM alive if the process never closes its
            // output.
            reader.setDaemon(true);
            reader.start();
        }

        void send(final String lines) throws IOException {
            final OutputStream in = process.getOutputStream();
            // A newline is added and the stream flushed at once, so the tool sees the last line
            // before await starts polling.
            in.write((lines + "\n").getBytes(StandardCharsets.UTF_8));
            in.flush();
        }

        /** Waits for the text to be printed, and returns what came after it. */
        void await(final String text) throws InterruptedException {
            // Polls every 50 ms for up to 60 seconds, and fails sooner if the process has died,
            // with everything printed so far in the message.
            final long deadline = System.currentTimeMillis() + 60000;
            while (output.indexOf(text) < 0) {
                assertTrue(System.currentTimeMillis() < deadline && process.isAlive(), "no '" + text + "' in:\n" + output);
                Thread.sleep(50);
            }
            // Everything up to the end of the match is dropped, so the next await only sees later
            // output. Awaiting the same text twice therefore needs it to be printed twice.
            output.delete(0, output.indexOf(text) + text.length());
        }

        /** Sends CTRL-C's signal and waits for the prompt. */
        void interrupt() throws Exception {
            signal("INT", process.pid());
            // "\n> " is a prompt at the start of a line, which is printed only once the running
            // command has stopped.
            await("\n> ");
        }
    }

    private static void signal(final String signal, final long pid) throws Exception {
        // The test fails unless StandInXvmProcess.signal returns 0 for this signal name and pid.
        assertEquals(0, StandInXvmProcess.signal(signal, pid));
    }

    /** The pid xvm1 advertises, or -1 once it has withdrawn. */
    private long xvmPid() throws IOException {
        // The advertisement is a properties file named after the xvm in the discovery folder. Its
        // pid key gives the process to signal; a missing key makes parseLong throw.
        final File ad = new File(home.discovery, "xvm1.xvm");
        if (!ad.exists()) {
            return -1;
        }
        final Properties props = new Properties();
        try (FileReader reader = new FileReader(ad)) {
            props.load(reader);
        }
        return Long.parseLong(props.getProperty("pid"));
    }

    private static int count(final String text, final String part) {
        int count = 0;
        // Each search restarts one character after the last match, so overlapping matches count:
        // "aa" in "aaa" counts 2.
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
            count++;
        }
        return count;
    }
}
