/*
 * Packs the orders system into a xar and runs the controller's main on a ControllerHome, checking
 * exit codes, console lines, and the files and processes left behind. The first test's second
 * script relies on state left by the first run: the system taken from the deploy folder, XVMs
 * advertised in the discovery folder, and the config properties. The second test starts a private
 * sshd on a free loopback port with freshly generated keys and expects the same steps to reach a
 * sandbox root there. ControllerHome is closed by try-with-resources at the end of each test.
 */
package com.prilavia.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prilavia.build.RumiSystem;
import com.prilavia.build.XarPackager;
import com.prilavia.ddl.jaxb.Model;

import java.io.File;
import java.io.FileReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the controller's main, as a user does, on a controller home with the two-xvm orders system:
 * every script command through two scripts (the second assuming the first), a single command, a
 * xar dropped into the deploy folder, and an XVM provisioned, deployed and launched over ssh.
 */
class ControllerEndToEndTest {
    /**
     * A fresh folder per test, holding the controller home, the source tree and the ssh keys.
     */
    @TempDir
    File dir;

    @Test
    void scriptsDriveTheTwoXvmSystemFromAXarThroughEveryCommand() throws Exception {
        try (ControllerHome h = new ControllerHome(dir)) {
            // the orders system as a user ships it: a xar with its DDL, env, jvm params, scripts, a jar and resources
            final File src = new File(dir, "src");
            // Ships the DDL ControllerHome already placed in the system folder, so after the first
            // run the deployed config differs only by what the system details add, such as version
            // 2.0.
            write(new File(src, "conf/config.xml"), read(new File(h.system, "config.xml")));
            write(new File(src, "conf/xvm1.env"), "ORDERS_MODE=fast");
            // write joins lines with newlines, yet the run folder's jvm.params is expected as
            // "-Dorders.jvm=fast -Xmx128m", one line joined by a space; xvm1.env sets ORDERS_MODE
            // for xvm1 only, so xvm2 falls back to slow.
            write(new File(src, "conf/xvm.jvm.params"), "-Dorders.jvm=${ORDERS_MODE::slow}", "-Xmx128m");
            write(new File(src, "resources/orders.properties"), "tier=gold");
            write(new File(src, "scripts/first"),
                "##DISPLAYNAME Orders up",
                "##DESCRIPTION provisions, configures, deploys and launches the orders system",
                "##VAR greeting [displayName=\"Greeting\", description=\"what the processor stores\"]",
                "// every xvm, then one",
                "provision all xvms",
                "provision the xvm1 xvm",
                "configure all xvms",
                "configure the xvm2 xvm",
                "deploy to all xvms",
                "deploy to the xvm1 xvm fully provided",
                "launch the xvm1 xvm on numa node 0",
                "launch the xvm2 xvm");
            // ${greeting} has no default and comes from -p greeting=hi, ${target::world} takes
            // fromconf from the config over world, and ${mode::auto} falls back to auto; counting
            // every line, sleep is 15, cleanup 17 and cleanup all 19.
            write(new File(src, "scripts/second"),
                "assume first has run",
                "stop the gateway app in the xvm1 xvm",
                "start the gateway app in the xvm1 xvm nowait",
                "wait for 20 seconds with 1 seconds polls until the gateway app in the xvm1 xvm is getValues",
                "start the gateway app in the xvm1 xvm",
                "instruct the processor app in the xvm1 xvm to setValue with greeting ${greeting}",
                "instruct the processor app in the xvm1 xvm to setValue with target ${target::world}",
                "instruct the processor app in the xvm1 xvm to setValue with mode ${mode::auto}",
                "instruct the backup app in the xvm2 xvm to setValue with copy \"two words\"",
                "wait for 10 seconds until the processor app in the xvm1 xvm is getValue with greeting",
                "wait with 1 seconds polls until the processor app in the xvm1 xvm getValue is nope or ${greeting} with greeting",
                "validate the processor app in the xvm1 xvm getValue is ${target} with target",
                "validate the backup app in the xvm2 xvm getValue is nope or \"two words\" with copy",
                "collect getValues from the processor app in the xvm1 xvm record as processor",
                "sleep for 1 seconds",
                "shutdown the xvm2 xvm",
                "cleanup",
                "validate the processor app in the xvm1 xvm getValue is auto with mode",
                "cleanup all");
            final String jar = jar();
            final RumiSystem system = new RumiSystem("orders");
            system.setConfDirectories(List.of(new File(src, "conf")));
            system.setScriptDirectories(List.of(new File(src, "scripts")));
            system.setResourceDirectories(List.of(new File(src, "resources")));
            system.setJarFiles(List.of(new File(jar)));
            final Model.SystemDetails details = new Model.SystemDetails();
            details.setName("orders");
            details.setDisplayName("Orders");
            details.setVersion("2.0");
            system.setSystemDetails(details);
            // Archives straight into the home's deploy folder, where the first run must pick the
            // xar up and remove it.
            final File xar = XarPackager.archive(system, new File(h.home, "deploy"));
            // run1 names the results folder checked later, and target=fromconf is the value
            // ${target} resolves to.
            h.setConfig("nv.discovery.descriptor=file://" + h.discovery.getAbsolutePath(), "nv.controller.xvmconnectretryinterval=200ms",
                "nv.controller.run.id=run1", "target=fromconf");

            // the first script: the xar becomes the orders system, whose xvms are provisioned, configured, deployed and launched
            final ControllerHome.Result first = h.controller("-s", "orders", "-c", "first", "-p", "greeting=hi");
            assertEquals(0, first.exitCode, first.toString());
            assertFalse(xar.exists());
            assertTrue(read(new File(h.system, "config.xml")).contains("<version>2.0</version>"), first.toString());
            for (String line : new String[] { "Deploying new xar...orders.xar", "...xvm1=.:0://", "...11:launch the xvm1 xvm on numa node 0...",
                "......provisioning 'xvm2'", "......configuring 'xvm1'", "......deploying to 'xvm2'", "sending 'app_list' command" }) {
                assertTrue(first.output.contains(line), line + " in\n" + first);
            }
            // xvm1's local run folder under the home, holding the launcher, the shipped jar, the
            // resources, and env and jvm params resolved for xvm1.
            final File run1 = new File(h.home, "run/orders/xvm1");
            assertTrue(new File(run1, "bin/xvm").canExecute());
            assertTrue(new File(run1, "jars/" + new File(jar).getName()).isFile());
            assertEquals("tier=gold", read(new File(run1, "resources/orders.properties")).trim());
            assertTrue(read(new File(run1, "conf/xvm.env")).contains("set.ORDERS_MODE=fast\n"));
            assertEquals("-Dorders.jvm=fast -Xmx128m", read(new File(run1, "conf/jvm.params")));
            assertTrue(new File(h.home, "logs/xvm2/xvm2.out").isFile());

            // per-xvm localization: env and jvm params from the system folder, the discovery folder injected
            final File localized = new File(h.system, ".rumi/provisioning/orders");
            // The localized env for xvm1 must equal what was deployed; xvm2's has no ORDERS_MODE,
            // so its jvm params resolve the default slow.
            assertEquals(read(new File(run1, "conf/xvm.env")), read(new File(localized, "xvm1/localized.xvm1.env")));
            assertFalse(read(new File(localized, "xvm2/localized.xvm2.env")).contains("ORDERS_MODE"));
            assertEquals("-Dorders.jvm=slow -Xmx128m", read(new File(localized, "xvm2/localized.xvm2.jvm.params")));
            assertTrue(read(new File(localized, "xvm1/localized.xvm1.config.xcs")).contains("xvms.xvm.xvm1.env.nv.discovery.descriptor=file://" + h.discovery.getAbsolutePath()));
            final String merged = read(new File(localized, "localized.config.xml"));
            for (String part : new String[] { "<version>2.0</version>", "<orders.region>emea</orders.region>", "<app name=\"backup\"/>",
                "<jvmParams>-Dorders.jvm=fast -Xmx128m</jvmParams>", "<runDirectory>" + new File(h.home, "run/orders/xvm2").getCanonicalPath() + "</runDirectory>",
                "<nv.discovery.descriptor>file://" + h.discovery.getAbsolutePath() + "</nv.discovery.descriptor>" }) {
                assertTrue(merged.contains(part), part + " in\n" + merged);
            }

            // the launched xvms run detached with their jvm params and outlive the controller
            final long pid1 = advertisedPid(h, "xvm1");
            final long pid2 = advertisedPid(h, "xvm2");
            // info().commandLine() is an Optional; get() fails the test if the command line is not
            // reported.
            assertTrue(ProcessHandle.of(pid1).get().info().commandLine().get().contains("-Dorders.jvm=fast -Xmx128m"));
            assertTrue(ProcessHandle.of(pid2).get().info().commandLine().get().contains("-Dorders.jvm=slow"));

            // the second script assumes the first: its launches are not redone, and its xvms are driven and stopped
            final ControllerHome.Result second = h.controller("-s", "orders", "-c", "second", "-p", "greeting=hi");
            assertEquals(0, second.exitCode, second.toString());
            for (String line : new String[] { "...11:launch the xvm1 xvm on numa node 0 (previously run)...", "sending 'app_stop gateway' command",
                "sending 'app_start gateway true' command", "sending 'app_start gateway false' command", "sending 'setValue greeting hi' command",
                "sending 'setValue target fromconf' command", "sending 'setValue mode auto' command", "......checking if processor is getValue (with greeting)...",
                "is in '[nope, hi]'", "...15:sleep for 1 seconds...", "......XVM stopped successfully", "...17:cleanup...", "...19:cleanup all..." }) {
                assertTrue(second.output.contains(line), line + " in\n" + second);
            }
            // the collected values, one file a key
            final File results = new File(h.system, "results/run1/processor");
            assertEquals("hi", read(new File(results, "greeting")).trim());
            assertEquals("fromconf", read(new File(results, "target")).trim());
            assertEquals("auto", read(new File(results, "mode")).trim());
            // "cleanup" left the assumed launches running (the validate after it passed); "cleanup all" stopped them
            ProcessHandle.of(pid1).ifPresent(p -> p.onExit().join());
            assertFalse(ProcessHandle.of(pid2).map(ProcessHandle::isAlive).orElse(false));

            // a single command runs through the temp system
            final ControllerHome.Result single = h.controller("-i", "sleep", "for", "1", "seconds");
            assertEquals(0, single.exitCode, single.toString());
            assertTrue(single.output.contains("...<no XVMs>") && single.output.contains("...1:sleep for 1 seconds..."), single.toString());
            assertTrue(new File(h.home, "systems/temp/config.xml").isFile());
        }
    }

    @Test
    void anXvmOnAnotherHostIsProvisionedConfiguredDeployedAndLaunchedOverSsh() throws Exception {
        // Skips rather than fails where no sshd binary is installed.
        Assumptions.assumeTrue(new File("/usr/sbin/sshd").canExecute(), "sshd is not installed");
        final File ssh = new File(dir, "ssh");
        ssh.mkdirs();
        keygen(new File(ssh, "host_key"));
        keygen(new File(ssh, "user_key"));
        final File authorized = new File(ssh, "user_key.pub");
        final int port;
        // Port 0 lets the OS pick a free port, released again before sshd binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        new File("/run/sshd").mkdirs();
        final File log = new File(ssh, "sshd.log");
        // -D keeps sshd in the foreground so the Process handle tracks and can stop it, and -E
        // writes the log read later for logins; it listens on loopback only and accepts just the
        // generated user key, with StrictModes=no so permissions on the temp folders are not
        // checked.
        final Process sshd = new ProcessBuilder("/usr/sbin/sshd", "-D", "-E", log.getPath(), "-p", String.valueOf(port), "-h", new File(ssh, "host_key").getPath(),
            "-o", "ListenAddress=127.0.0.1", "-o", "AuthorizedKeysFile=" + authorized.getPath(), "-o", "StrictModes=no",
            "-o", "PidFile=" + new File(ssh, "sshd.pid").getPath(), "-o", "PermitRootLogin=prohibit-password").redirectErrorStream(true).start();
        try (ControllerHome h = new ControllerHome(dir)) {
            // Inside the try so the finally below stops sshd even when it never starts listening.
            awaitPort(port, sshd, log);
            final File remoteRoot = new File(dir, "remote");
            // The host localhost:port sends xvm1 through the private sshd rather than running it
            // locally.
            write(new File(h.system, "config.xml"), "<model><xvms><xvm name=\"xvm1\"><provisioning><host>localhost:" + port + "</host></provisioning>"
                + "<apps><app name=\"processor\"/></apps></xvm></xvms></model>");
            new File(h.system, "jars").mkdirs();
            Files.copy(new File(jar()).toPath(), new File(h.system, "jars/orders.jar").toPath());
            h.writeScript("remote",
                "provision the xvm1 xvm",
                "configure all xvms",
                "deploy to all xvms",
                "launch the xvm1 xvm",
                "instruct the processor app in the xvm1 xvm to setValue with where remote",
                "validate the processor app in the xvm1 xvm getValue is remote with where",
                "shutdown");
            // The ssh user is the current user with the generated private key, and the sandbox
            // root for localhost puts the remote run folders under dir/remote.
            h.setConfig("nv.discovery.descriptor=file://" + h.discovery.getAbsolutePath(), "nv.controller.xvmconnectretryinterval=200ms",
                "nv.controller.sshuser=" + java.lang.System.getProperty("user.name"), "nv.controller.sshkeyfile=" + new File(ssh, "user_key").getPath(),
                "nv.controller.xvm.hostsandboxroot.localhost=" + remoteRoot.getPath());

            final ControllerHome.Result result = h.controller("-s", "orders", "-c", "remote");
            assertEquals(0, result.exitCode, result.toString());
            assertTrue(result.output.contains("...xvm1=localhost:" + port + ":///" + remoteRoot.getPath().substring(1) + "/run/orders/xvm1"), result.toString());
            assertTrue(result.output.contains("......XVM stopped successfully"), result.toString());
            // each script ran on the target through sshd, leaving the run dir, its config and the jars there
            final long logins = Files.readAllLines(log.toPath()).stream().filter(line -> line.contains("Accepted publickey")).count();
            assertTrue(logins >= 4, read(log));
            final File runDir = new File(remoteRoot, "run/orders/xvm1");
            assertTrue(new File(runDir, "bin/xvm").canExecute());
            assertTrue(read(new File(runDir, "conf/config.xml")).contains("file://" + h.discovery.getAbsolutePath()));
            // The env in the remote run folder must point XVMRUNDIR at that folder under the
            // sandbox root.
            assertTrue(read(new File(runDir, "conf/xvm.env")).contains("set.XVMRUNDIR=" + runDir.getPath()));
            assertEquals(new File(jar()).length(), new File(runDir, "jars/orders.jar").length());
            assertTrue(read(new File(remoteRoot, "logs/xvm1/xvm1.out")).contains("xvm 'xvm1'"));
        } finally {
            // Stops sshd whatever the outcome, waiting at most 10 seconds for it to exit.
            sshd.destroy();
            sshd.waitFor(10, TimeUnit.SECONDS);
        }
    }

    /**
     * Loads each discovery file as properties and returns the pid of the one whose name property
     * matches; no match fails with the folder's file names.
     */
    private static long advertisedPid(final ControllerHome h, final String xvm) throws Exception {
        for (File ad : h.discovery.listFiles()) {
            final Properties props = new Properties();
            try (FileReader reader = new FileReader(ad)) {
                props.load(reader);
            }
            if (xvm.equals(props.getProperty("name"))) {
                return Long.parseLong(props.getProperty("pid"));
            }
        }
        throw new AssertionError("xvm '" + xvm + "' is not advertised in " + Arrays.toString(h.discovery.list()));
    }

    /** A jar of the class path to ship with a system. */
    private static String jar() {
        // Ships the first class path entry whose file name starts with "jargs"; get() fails the
        // test if there is none.
        return Arrays.stream(java.lang.System.getProperty("java.class.path").split(File.pathSeparator))
            .filter(path -> new File(path).getName().startsWith("jargs")).findFirst().get();
    }

    private static void keygen(final File key) throws Exception {
        // Writes key and key.pub with an empty passphrase; a non-zero exit fails with ssh-keygen's
        // merged output as the message.
        final Process process = new ProcessBuilder("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", key.getPath()).redirectErrorStream(true).start();
        assertEquals(0, process.waitFor(), new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static void awaitPort(final int port, final Process sshd, final File log) throws Exception {
        // Tries to connect up to 100 times, 100 ms apart (about 10 seconds), stopping early if
        // sshd exits; on failure its output is read only once it has exited, then the log is
        // appended.
        for (int i = 0; i < 100 && sshd.isAlive(); i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (java.io.IOException e) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("sshd does not listen on " + port + ": " + (sshd.isAlive() ? "" : new String(sshd.getInputStream().readAllBytes(),
            StandardCharsets.UTF_8)) + (log.exists() ? read(log) : ""));
    }

    /**
     * Joins the lines with newlines plus a final newline and creates parent folders, so callers
     * can pass paths that don't exist yet.
     */
    private static void write(final File file, final String... lines) throws Exception {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), String.join("\n", lines) + "\n", StandardCharsets.UTF_8);
    }

    /**
     * Reads as UTF-8 to match write.
     */
    private static String read(final File file) throws Exception {
        return Files.readString(file.toPath(), StandardCharsets.UTF_8);
    }
}
