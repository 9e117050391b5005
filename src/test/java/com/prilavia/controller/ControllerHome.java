package com.prilavia.controller;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import com.prilavia.util.UtlFile;

/**
 * A controller home for tests: the scripts of src/main/bin, the stand-in distribution the build
 * writes into ${stub.home}, the two-xvm "orders" system of src/test/resources/orders and a
 * controller config with a discovery folder of its own. Runs the program's starts in separate
 * processes, as a user does, and kills the xvms they leave running.
 */
public final class ControllerHome implements AutoCloseable {

    /** Output and exit code of a run. */
    public static final class Result {
        public final int exitCode;
        public final String output;

        Result(final int exitCode, final String output) {
            this.exitCode = exitCode;
            this.output = output;
        }

        @Override
        public String toString() {
            return "exit " + exitCode + ":\n" + output;
        }
    }

    public final File home;
    public final File conf;
    public final File discovery;
    public final File system;

    public ControllerHome(final File dir) throws IOException {
        home = new File(dir, "home");
        system = new File(home, "systems/orders");
        UtlFile.copyDirectory(new File("src/main/bin"), new File(home, "bin"));
        for (File script : new File(home, "bin/internal").listFiles()) {
            script.setExecutable(true);
        }
        final String dist = "nvx-rumi-3.16.0-jre-17-linux-x86_64-dist.tar.gz";
        UtlFile.copyFile(new File(java.lang.System.getProperty("stub.home", "target/stub-home"), dist), new File(home, dist));
        UtlFile.copyDirectory(new File("src/test/resources/orders"), system);
        discovery = new File(dir, "discovery");
        conf = new File(home, "controller.conf");
        setConfig("nv.discovery.descriptor=file://" + discovery.getAbsolutePath(), "nv.controller.xvmconnectretryinterval=200ms");
    }

    /** Writes the controller config file with the given lines. */
    public void setConfig(final String... lines) throws IOException {
        Files.writeString(conf.toPath(), String.join("\n", lines) + "\n", StandardCharsets.UTF_8);
    }

    /** Writes a script of the orders system. */
    public void writeScript(final String name, final String... lines) throws IOException {
        final File script = new File(system, "scripts/" + name);
        script.getParentFile().mkdirs();
        Files.writeString(script.toPath(), String.join("\n", lines) + "\n", StandardCharsets.UTF_8);
    }

    /** The environment a user sets for the controller. */
    public void environment(final Map<String, String> env) {
        env.put("RUMI_CONTROLLER_HOME", home.getAbsolutePath());
        env.put("RUMI_CONTROLLER_CONF", conf.getAbsolutePath());
        env.put("JAVA_HOME", java.lang.System.getProperty("java.home"));
    }

    /** Starts a main class of the program in its own process, in the home, fed the given input. */
    public Process start(final String mainClass, final List<String> jvmArgs, final String... args) throws IOException {
        final List<String> command = new ArrayList<String>();
        command.add(new File(java.lang.System.getProperty("java.home"), "bin/java").getPath());
        command.addAll(jvmArgs);
        command.add("-cp");
        command.add(java.lang.System.getProperty("java.class.path"));
        command.add(mainClass);
        command.addAll(Arrays.asList(args));
        final ProcessBuilder pb = new ProcessBuilder(command).directory(home).redirectErrorStream(true);
        environment(pb.environment());
        return pb.start();
    }

    /** Runs a main class of the program to its end (at most 5 minutes). */
    public Result run(final String mainClass, final String input, final String... args) throws Exception {
        final Process process = start(mainClass, List.of(), args);
        process.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().close();
        final byte[] output = process.getInputStream().readAllBytes();
        if (!process.waitFor(5, TimeUnit.MINUTES)) {
            process.destroyForcibly();
        }
        return new Result(process.exitValue(), new String(output, StandardCharsets.UTF_8));
    }

    /** Runs the controller's main with the given arguments. */
    public Result controller(final String... args) throws Exception {
        return run(Controller.class.getName(), "", args);
    }

    /** Kills the xvms still advertised in the discovery folder. */
    @Override
    public void close() throws Exception {
        final File[] ads = discovery.listFiles();
        if (ads != null) {
            for (File ad : ads) {
                final Properties props = new Properties();
                try (java.io.FileReader reader = new java.io.FileReader(ad)) {
                    props.load(reader);
                }
                if (props.getProperty("pid") != null) {
                    ProcessHandle.of(Long.parseLong(props.getProperty("pid"))).ifPresent(ProcessHandle::destroyForcibly);
                }
            }
        }
    }
}
