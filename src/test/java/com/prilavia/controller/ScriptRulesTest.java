/*
 * Checks how Script turns lines into commands. The controller is created in-process over a
 * ControllerHome whose home, config and java paths are set as system properties before
 * Config.resetEnvironment. One test parses every accepted form and a list of rejected ones in mock
 * mode. Others check where ${name} parameters take their values, and how edits to a system's
 * source files mark it stale so getSystem rewrites its localized provisioning files. The last two
 * check that an older distribution is configured with the xcs file and that an assumed launch
 * still needs its xvm reachable.
 */
package com.prilavia.controller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prilavia.config.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules script commands rest on: grammar, parameters, and reconfiguring a changed system. */
class ScriptRulesTest {
    /**
     * Names xvm1's processor app; spliced into each command that targets an app.
     */
    private static final String APP = "the processor app in the xvm1 xvm";

    @TempDir
    File dir;

    private ControllerHome home;
    private Controller controller;
    private System system;

    @BeforeEach
    void open() throws Exception {
        // The constructor copies the scripts, the distribution and the orders system and writes
        // the controller config, so create below finds them.
        home = new ControllerHome(dir);
        java.lang.System.setProperty("RUMI.CONTROLLER.HOME", home.home.getAbsolutePath());
        java.lang.System.setProperty("RUMI.CONTROLLER.CONF", home.conf.getAbsolutePath());
        java.lang.System.setProperty("JAVA.HOME", java.lang.System.getProperty("java.home"));
        // Applies the properties just set; close clears them and resets again, so later tests are
        // unaffected.
        Config.resetEnvironment();
        controller = Controller.create("file://" + home.discovery.getAbsolutePath());
        // Kept so the test can later check that getSystem returns this same object, updated.
        system = controller.getSystem("orders");
    }

    @AfterEach
    void close() {
        controller.close();
        for (String name : new String[] { "RUMI.CONTROLLER.HOME", "RUMI.CONTROLLER.CONF", "JAVA.HOME" }) {
            java.lang.System.clearProperty(name);
        }
        Config.resetEnvironment();
    }

    @Test
    void eachCommandAcceptsItsFormsAndRejectsOthersWithItsLine() throws Exception {
        home.writeScript("base", "provision all xvms");
        final String[] accepted = {
            "provision all xvms", "provision the xvm1 xvm", "configure all xvms", "configure the xvm2 xvm",
            "deploy to all xvms", "deploy to the xvm1 xvm fully provided", "launch the xvm1 xvm", "launch the xvm1 xvm on numa node 0",
            "start " + APP, "start " + APP + " nowait", "stop " + APP,
            "instruct " + APP + " to setValue", "instruct " + APP + " to setValue with greeting \"hello there\"",
            "wait until " + APP + " is ready", "wait for 30 until " + APP + " is ready",
            "wait for 2 minutes with 1 seconds polls until " + APP + " getValue is a or b with greeting",
            "validate " + APP + " getValue is a", "validate " + APP + " getValue is a or b with greeting",
            "collect getValues from " + APP + " record as values",
            "sleep for 2", "sleep for 1 seconds", "shutdown", "shutdown the xvm2 xvm", "cleanup", "cleanup all" };
        final Script script = controller.createScript(system);
        for (int i = 0; i < accepted.length; i++) {
            // The line number passed is i + 1, and the last argument true makes each command a
            // mock, as checked below.
            script.parseCommandLine(accepted[i], i + 1, true);
            // Each accepted line adds exactly one command, kept in order and with its text
            // unchanged.
            assertEquals(i + 1, script.commands().size(), accepted[i]);
            assertEquals(accepted[i], script.commands().get(i).line());
            assertTrue(script.commands().get(i).mock());
        }
        // assume adds the commands of the named script, not itself
        script.parseCommandLine("assume base has run", 99, true);
        // The 25 accepted lines fill indexes 0 to 24, so base's single line lands at index 25.
        assertEquals("provision all xvms", script.commands().get(accepted.length).line());
        assertEquals(accepted.length + 1, script.commands().size());

        // Each pair holds a rejected line and part of its message. The messages run from general
        // syntax errors to specific ones: a timeout under 1 second, a missing 'is', a missing
        // script, an xvm absent from the system, and an unknown command word.
        final String[][] rejected = {
            { "provision all", "Syntax error: provision" }, { "provision some xvms", "Syntax error: provision" }, { "configure the xvm1", "Syntax error: configure" },
            { "deploy all xvms", "Syntax error: deploy" }, { "deploy to all xvms partly", "Syntax error: deploy" },
            { "launch the xvm1 xvm on numa", "Syntax error: launch" }, { "start " + APP + " later", "Syntax error: start" },
            { "stop the processor app xvm1", "Syntax error: stop" }, { "instruct " + APP + " setValue", "Syntax error: instruct" },
            { "wait for 500 milliseconds until " + APP + " is ready", "Minimum timeout for wait is 1 second" },
            { "wait until " + APP + " getValue", "Expected 'is' after getValue" },
            { "wait until " + APP + " getValue is a b", "Syntax error: wait" },
            { "validate " + APP + " getValue is with greeting", "Expected <value> before 'with'" },
            { "validate " + APP + " getValue is a and b", "Expected 'with' instead of 'and'" },
            { "collect getValues from " + APP + " as values", "Syntax error: collect" }, { "sleep 5", "Syntax error: sleep" },
            { "shutdown xvm1", "Syntax error: shutdown" }, { "cleanup some", "Syntax error: cleanup" }, { "assume base has", "Syntax error: assume" },
            { "assume nothere has run", "nothere does not exist" },
            { "start the processor app in the xvm9 xvm", "XVM 'xvm9' is not configured in the 'orders' system" },
            { "frobnicate all xvms", "Unknown script command 'frobnicate'" } };
        for (String[] line : rejected) {
            final ControllerError e = assertThrows(ControllerError.class, () -> script.parseCommandLine(line[0], 7, true), line[0]);
            assertTrue(e.getMessage().contains(line[1]) && e.getMessage().contains("Line 7"), line[0] + " -> " + e.getMessage());
        }
        // A rejected line adds nothing, so the count stays at 26 after all of them.
        assertEquals(accepted.length + 1, script.commands().size());
    }

    @Test
    void parametersComeFromTheRunThenTheControllerConfigThenTheirDefaults() throws Exception {
        // The controller config supplies target and greeting; the run's own values are tried
        // before these.
        home.setConfig("nv.discovery.descriptor=file://" + home.discovery.getAbsolutePath(), "target=xvm1", "greeting=hey");
        // The ## lines give the display name, the description and greeting's metadata. The last
        // line resolves to nothing and adds no command.
        home.writeScript("greet",
            "##DISPLAYNAME Greet",
            "##DESCRIPTION Sets and checks a greeting",
            "##VAR greeting [displayName=\"Greeting\", validValues=\"hello,hi\", description=\"what to say\"]",
            "instruct the processor app in the ${target} xvm to setValue with greeting ${greeting::hello}",
            "sleep for ${pause::1} seconds",
            "${empty::}");

        // "greeting=hi, pause=2" overrides greeting from the config and pause's default 1, while
        // target comes from the config. The result is "greeting hi" and "sleep for 2 seconds",
        // with no command for the empty line.
        Script script = controller.createScript(system).parseFromFile("greet", "greeting=hi, pause=2");
        assertEquals(List.of("instruct the processor app in the xvm1 xvm to setValue with greeting hi", "sleep for 2 seconds"),
            script.commands().stream().map(Command::line).collect(Collectors.toList()));
        assertEquals("Greet", script.getDisplayName());
        assertEquals("Sets and checks a greeting", script.getDescription());
        final Script.ParameterMetadata greeting = script.getScriptParameterMetadata().get("greeting");
        assertEquals("Greeting", greeting.getDisplayName());
        assertEquals("what to say", greeting.getDescription());
        assertArrayEquals(new String[] { "hello", "hi" }, greeting.getValidValues());
        // The reported default is the value this run used, hi, not the hello written in the
        // script.
        assertEquals("hi", greeting.getDefaultValue());
        assertEquals("xvm1", script.getScriptParameterMetadata().get("target").getDefaultValue());
        assertEquals("2", script.getScriptParameterMetadata().get("pause").getDefaultValue());

        // without -p: the controller config, then the default written in the script
        script = controller.createScript(system).parseFromFile("greet", (String) null);
        // With no run values, greeting falls back to hey from the controller config.
        assertTrue(script.commands().get(0).line().endsWith("with greeting hey"));
        // pause is in neither the run nor the config, so it takes its written default 1.
        assertEquals("sleep for 1 seconds", script.commands().get(1).line());
        assertEquals("1", script.getScriptParameterMetadata().get("pause").getDefaultValue());

        // a parameter with no value and no default, and a malformed -p pair
        home.writeScript("bare", "sleep for ${seconds} seconds");
        // seconds has no run value and no default, so parsing fails and names ${seconds}; the
        // unrelated pause value does not help.
        final ControllerError e = assertThrows(ControllerError.class, () -> controller.createScript(system).parseFromFile("bare", "pause=2"));
        assertTrue(e.getMessage().contains("no value for '${seconds}'"), e.getMessage());
        // A pair with nothing after = fails with IllegalArgumentException rather than a
        // ControllerError.
        assertThrows(IllegalArgumentException.class, () -> controller.createScript(system).parseFromFile("bare", "seconds="));
    }

    @Test
    void aChangedSourceMakesTheSystemStaleAndGetSystemRewritesTheLocalizedFiles() throws Exception {
        // Localized files sit under the system's .rumi/provisioning folder: one subfolder per xvm
        // plus a merged config. They already exist after getSystem in open.
        final File provisioning = new File(home.system, ".rumi/provisioning/orders");
        final File env1 = new File(provisioning, "xvm1/localized.xvm1.env");
        final File env2 = new File(provisioning, "xvm2/localized.xvm2.env");
        final File merged = new File(provisioning, "localized.config.xml");
        final String ddl1 = read(new File(provisioning, "xvm1/localized.xvm1.config.xml"));
        // xvm1's config carries the discovery descriptor from the controller config, and its env
        // sets XVMRUNDIR to the xvm's run folder under the home.
        assertTrue(ddl1.contains("<nv.discovery.descriptor>file://" + home.discovery.getAbsolutePath()), ddl1);
        assertTrue(read(env1).contains("set.XVMRUNDIR=" + new File(home.home, "run/orders/xvm1")), read(env1));
        assertTrue(read(merged).contains("emea"), read(merged));
        assertFalse(system.isConfigStale());

        // xvm.env for all xvms, <xvm>.env over it for one; values resolved from the controller config
        write(new File(home.system, "xvm.env"), "GREETING=hello\nREGION_SEEN=${REGION::none}");
        write(new File(home.system, "xvm2.env"), "GREETING=hi");
        // Writing a source file with a later timestamp marks the system stale before anything
        // rereads it.
        assertTrue(system.isConfigStale());
        // getSystem updates the existing System in place and clears its staleness.
        assertSame(system, controller.getSystem("orders"));
        assertFalse(system.isConfigStale());
        assertTrue(read(env1).contains("set.GREETING=hello") && read(env1).contains("set.REGION_SEEN=none"), read(env1));
        // xvm2.env overrides GREETING only for xvm2; xvm1 keeps hello from xvm.env.
        assertTrue(read(env2).contains("set.GREETING=hi"), read(env2));

        // jvm params: xvm.jvm.params unless <xvm>.jvm.params is there
        write(new File(home.system, "xvm.jvm.params"), "-Xmx64m");
        write(new File(home.system, "xvm1.jvm.params"), "-Xmx32m\n\n-Dgreeting=${greeting::hi}");
        controller.getSystem("orders");
        // Blank lines are dropped and the rest are joined with spaces. greeting is not in the
        // controller config, so "-Xmx32m", "" and "-Dgreeting=${greeting::hi}" become "-Xmx32m
        // -Dgreeting=hi".
        assertEquals("-Xmx32m -Dgreeting=hi", read(new File(provisioning, "xvm1/localized.xvm1.jvm.params")));
        // xvm2 has no jvm params file of its own, so it takes xvm.jvm.params.
        assertEquals("-Xmx64m", read(new File(provisioning, "xvm2/localized.xvm2.jvm.params")));
        assertFalse(system.isConfigStale());

        // the controller config; an sma admin transport in its list has the xvms' sma admin set up
        write(home.conf, "nv.discovery.descriptor=file://" + home.discovery.getAbsolutePath() + "\nREGION=apac\nnv.server.admin.transports=direct, sma");
        assertTrue(system.isConfigStale());
        controller.getSystem("orders");
        assertTrue(read(merged).contains("apac") && !read(merged).contains("emea"), read(merged));
        assertTrue(read(env1).contains("set.REGION_SEEN=apac"), read(env1));
        assertTrue(read(new File(provisioning, "xvm1/localized.xvm1.config.xml")).contains("<sma>"));

        // config.xml: xvm2 renamed
        final File config = new File(home.system, "config.xml");
        // xvm2 is renamed to xvm3 in config.xml; getSystem then drops xvm2 and writes xvm3's
        // localized files, an xcs among them.
        write(config, read(config).replace("xvm2", "xvm3"));
        assertTrue(system.isConfigStale());
        controller.getSystem("orders");
        assertNull(system.getXVM("xvm2"));
        assertNotNull(system.getXVM("xvm3"));
        assertTrue(read(merged).contains("xvm3") && !read(merged).contains("xvm2"), read(merged));
        assertTrue(new File(provisioning, "xvm3/localized.xvm3.config.xcs").exists());
        assertFalse(system.isConfigStale());
    }

    @Test
    void distributionsBefore3_14AreConfiguredWithTheXcsFile() throws Exception {
        // A 2.20.0 distribution is placed beside the 3.16.0 one. Its time is set 2 seconds ahead,
        // so it is the most recently modified.
        final File dist = new File(home.home, "nvx-rumi-2.20.0-jre-17-linux-x86_64-dist.tar.gz");
        Files.copy(new File(home.home, "nvx-rumi-3.16.0-jre-17-linux-x86_64-dist.tar.gz").toPath(), dist.toPath());
        dist.setLastModified(java.lang.System.currentTimeMillis() + 2000);
        // Recreated so the added distribution is already in place when the controller starts.
        controller.close();
        controller = Controller.create("file://" + home.discovery.getAbsolutePath());
        // Parsed with mock false, so run really configures xvm1 in its run folder.
        controller.createScript(controller.getSystem("orders")).parseCommandLine("configure the xvm1 xvm", 1, false).run();
        final File conf = new File(home.home, "run/orders/xvm1/conf");
        assertTrue(new File(conf, "config.xcs").isFile());
        // This distribution's conf folder gets config.xcs and no config.xml.
        assertFalse(new File(conf, "config.xml").exists());
    }

    @Test
    void aLaunchAssumedRunFailsWhenItsXvmIsUnreachable() throws Exception {
        home.writeScript("up", "launch the xvm1 xvm");
        // assume takes up's launch as done, but running the script finds xvm1 unreachable, since
        // nothing launched it, and fails the launch.
        final Script script = controller.createScript(system).parseCommandLine("assume up has run", 1, false);
        final ControllerError e = assertThrows(ControllerError.class, script::run);
        assertTrue(e.getMessage().contains("Launch failed") && e.getMessage().contains("unreachable"), e.getMessage());
    }

    private static String read(final File file) throws Exception {
        // Trimmed, so the trailing newline that write adds does not affect equality checks.
        return Files.readString(file.toPath()).trim();
    }

    /** Writes a file with a modification time later than any before, as a user's edit later on would have. */
    private static void write(final File file, final String text) throws Exception {
        // A new file has no time of its own, so the current time is the baseline.
        final long before = file.exists() ? file.lastModified() : java.lang.System.currentTimeMillis();
        Files.writeString(file.toPath(), text + "\n");
        // Sets the time 2 seconds past both the old time and now, so staleness checks see a change
        // even if the write lands in the same clock tick as the last one.
        file.setLastModified(Math.max(before, java.lang.System.currentTimeMillis()) + 2000);
    }
}
