package com.prilavia.deploy;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Runs one stand-in XVM (stubs/) from the stand-in distribution the build writes into
 * ${stub.home}: unpacks it into a run dir, writes its config and env, and starts bin/xvm.
 */
public final class StandInXvmProcess implements AutoCloseable {
    public final Process process;

    private StandInXvmProcess(final Process process) {
        this.process = process;
    }

    public static StandInXvmProcess start(final File dir, final String xvm, final String discovery, final String... apps) throws Exception {
        final File runDir = new File(dir, xvm);
        new File(runDir, "conf").mkdirs();
        final File dist = new File(System.getProperty("stub.home", "target/stub-home"), "nvx-rumi-3.16.0-jre-17-linux-x86_64-dist.tar.gz");
        if (new ProcessBuilder("tar", "xzf", dist.getAbsolutePath(), "-C", runDir.getPath()).inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException("cannot unpack " + dist);
        }
        final StringBuilder ddl = new StringBuilder("<model><xvms><xvm name=\"" + xvm + "\">");
        ddl.append("<env><nv.discovery.descriptor>").append(discovery).append("</nv.discovery.descriptor></env>");
        ddl.append("<provisioning><host>localhost</host></provisioning><apps>");
        for (String app : apps) {
            ddl.append("<app name=\"").append(app).append("\"/>");
        }
        ddl.append("</apps></xvm></xvms></model>");
        Files.writeString(new File(runDir, "conf/config.xml").toPath(), ddl, StandardCharsets.UTF_8);
        Files.writeString(new File(runDir, "conf/xvm.env").toPath(), "set.nv.ddl.targetxvm=" + xvm + "\nset.XVMLOGDIR=" + new File(runDir, "logs").getAbsolutePath() + "\nset.nv.xvm.heartbeatinterval=300ms\n");
        return new StandInXvmProcess(new ProcessBuilder("bin/xvm", xvm).directory(runDir).redirectErrorStream(true).redirectOutput(new File(runDir, "out.txt")).start());
    }

    /** Sends a signal (e.g. STOP, CONT) to the xvm process. */
    public void signal(final String signal) throws Exception {
        signal(signal, process.pid());
    }

    /**
     * Sends a signal (e.g. STOP, CONT, INT) to a process. A STOP only takes hold of each thread
     * once the kernel gets to it, and until then a thread can still answer a request, so after a
     * STOP this waits until every thread of the process is stopped.
     * 
     * @return the exit code of kill
     */
    public static int signal(final String signal, final long pid) throws Exception {
        final int exitCode = new ProcessBuilder("kill", "-" + signal, String.valueOf(pid)).start().waitFor();
        if (signal.equals("STOP") && !await(() -> stopped(pid))) {
            throw new IllegalStateException("process " + pid + " did not stop");
        }
        return exitCode;
    }

    /** Whether every thread of a process is stopped (state T in /proc/<pid>/task/<tid>/stat). */
    private static boolean stopped(final long pid) {
        final File[] tasks = new File("/proc/" + pid + "/task").listFiles();
        if (tasks == null || tasks.length == 0) {
            return false;
        }
        try {
            for (File task : tasks) {
                final String stat = Files.readString(new File(task, "stat").toPath());
                if (stat.charAt(stat.lastIndexOf(')') + 2) != 'T') {
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void close() throws Exception {
        signal("CONT");
        process.destroyForcibly().waitFor();
    }

    /** Waits up to 15 s for a condition. */
    public static boolean await(final BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        return condition.getAsBoolean();
    }
}
