/*
 * Starts one configured XVM by running the external ruclaunch script, locally through sh when the
 * host is "." and over ssh otherwise, and stops it again in cleanup. parse reads "launch the <xvm>
 * xvm [on numa node <n>]". execute first probes the XVM and treats an answer as "already running".
 * Otherwise it runs the script, waits for it to exit, waits for the XVM to come up, and then asks
 * the XVM for its app list. Only a successful app list sets the launched state, and cleanup relies
 * on that state to send a kill and poll until the XVM stops answering.
 */
package com.prilavia.controller;

import com.prilavia.controller.util.ProcessHelper;
import com.prilavia.util.UtlThrowable;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

final class Launch extends Command {

    private String _sshUser, _sshKeyFile;
    private XVM _xvm;
    /**
     * Holds the raw token after "node"; null means no NUMA node was requested, and the script then
     * gets "default".
     */
    private String _numaNode;
    /**
     * Set only after the app list is fetched, so cleanup stops only XVMs whose app list this
     * command obtained.
     */
    private boolean _launched;
    /**
     * Filled from the comma-separated app_list reply and returned as-is by apps().
     */
    private List<String> _apps = new ArrayList<>();

    Launch(Controller controller, ProgressMonitorHelper progressMonitorHelper, System system, Script script, int lineNum,
        String line) {
        super(controller, progressMonitorHelper, system, script, lineNum, line);
    }

    /**
     * The script receives, in order: script path, "sh" or "ssh", run dir, trace logs dir, XVM
     * name, and NUMA node or "default". A remote host adds user@host, key file and ssh port.
     */
    private final ProcessBuilder createLauncher() {
        if (!_xvm.host().equals(".") && (_sshUser == null || _sshKeyFile == null)) {
            error("ssh user and key file needs to be provided for remote execution");
        }
        List<String> command = new ArrayList<>();
        command.add(resolveScript("ruclaunch"));
        command.add(_xvm.host().equals(".") ? "sh" : "ssh");
        command.add(_xvm.runDir());
        command.add(_xvm.traceLogsDir());
        command.add(_xvm.name());
        command.add(_numaNode != null ? _numaNode : "default");
        if (!_xvm.host().equals(".")) {
            command.add(_sshUser + "@" + _xvm.host());
            command.add(_sshKeyFile);
            command.add(String.valueOf(_xvm.sshPort()));
        }
        ProcessBuilder pb = new ProcessBuilder(command);
        pb.redirectErrorStream(true);
        ProcessHelper.cleanEnvironment(pb.environment());
        return pb;
    }

    private final void syntaxError(int lineNum) {
        error("Line " + lineNum + ": Syntax error: launch the <xvmName> xvm [on numa node <n>]");
    }

    @Override
    final String name() {
        return "launch";
    }

    @Override
    final boolean parse(Command.Args tokenizer) {
        _sshUser = getSshUser();
        _sshKeyFile = getSshKeyFile();

        if (!tokenizer.hasMoreTokens() || !tokenizer.nextToken().equalsIgnoreCase("the")) {
            syntaxError(lineNum());
        }
        if (!tokenizer.hasMoreTokens()) {
            syntaxError(lineNum());
        }
        String token = tokenizer.nextToken();
        _xvm = system().getXVM(token);
        if (_xvm == null) {
            error("Line " + lineNum() + ": XVM '" + token + "' is not configured in the '" + system().getHome().getName()
                + "' system");
        }
        if (!tokenizer.hasMoreTokens() || !tokenizer.nextToken().equalsIgnoreCase("xvm")) {
            syntaxError(lineNum());
        }
        if (tokenizer.hasMoreTokens()) {
            if (!tokenizer.nextToken().equalsIgnoreCase("on")) {
                syntaxError(lineNum());
            }
            if (!tokenizer.hasMoreTokens() || !tokenizer.nextToken().equalsIgnoreCase("numa")) {
                syntaxError(lineNum());
            }
            if (!tokenizer.hasMoreTokens() || !tokenizer.nextToken().equalsIgnoreCase("node")) {
                syntaxError(lineNum());
            }
            if (!tokenizer.hasMoreTokens()) {
                syntaxError(lineNum());
            }
            _numaNode = tokenizer.nextToken();
            // Parsed only to check that the node is an integer: a token such as "x" makes parseInt
            // throw NumberFormatException. The string form is what gets stored.
            Integer.parseInt(_numaNode);
        }
        return true;
    }

    @Override
    final void execute() {
        try {
            if (!mock()) {
                // If the sever is already running, we can't launch
                try {
                    // A reply here means the XVM is already up; an XVMUnreachableException is the
                    // expected path, and it leads to launching.
                    remoteCommand(_xvm.name(), null, null, false, false, 0);
                    error("Launch failed [server '" + _xvm.name() + "' is already running]", null);
                } catch (XVMUnreachableException e) {
                    // Launch the server
                    ProcessBuilder pb = createLauncher();
                    Process process = pb.start();
                    BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line;
                    // The output is drained to end of stream before waiting, so the script cannot
                    // stall on a full pipe.
                    while ((line = br.readLine()) != null) {
                        troubleshootingInfo(line);
                    }
                    // An interrupted waitFor is retried. The readiness call runs only after the
                    // exit code has been checked.
                    while (true) {
                        try {
                            process.waitFor();
                        } catch (InterruptedException ex) {
                            continue;
                        }
                        if (process.exitValue() != 0) {
                            error("Launch failed [exit code '" + process.exitValue() + "']");
                        }

                        // Wait for it to come up
                        remoteCommand(_xvm.name(), null, null, false, true, 0);
                        break;
                    }
                }
            }

            // Get a full list of apps in this xvm (this is for tracing purposes)
            try {
                // This query sits outside the mock check, so it also runs in mock mode. A reply
                // "a,b" becomes apps ["a", "b"].
                StringTokenizer tokenizer = new StringTokenizer((String) remoteCommand(_xvm.name(), null, "app_list", true,
                    0), ",");
                while (tokenizer.hasMoreTokens()) {
                    _apps.add(tokenizer.nextToken());
                }
                _launched = true;
            } catch (XVMUnreachableException e) {
                // When unreachable XVMs are non-fatal, _launched stays false, so cleanup will not
                // try to stop this XVM.
                if (isTreatUnreachableXVMAsNonFatal()) {
                    info("......server '" + _xvm.name() + "' is unreachable. configured to ignore...");
                } else {
                    throw e;
                }
            }
        } catch (Exception e) {
            error("Launch failed [" + e.toString() + "]", e);
        }
    }

    final String xvmName() {
        return _xvm.name();
    }

    final boolean launched() {
        return _launched;
    }

    final List<String> apps() {
        return _apps;
    }

    @Override
    final void cleanup() {
        if (_launched) {
            info("......stopping XVM '" + _xvm.name() + "'...");
            try {
                remoteCommand(_xvm.name(), null, "kill", false, 0);

                // After the kill, the XVM is pinged up to five times with sleep(1000) between
                // attempts. The first ping that throws is taken to mean the XVM stopped; five
                // answered pings end in a warning.
                for (int i = 0; i < 5; i++) {
                    try {
                        remoteCommand(_xvm.name(), null, null, false, 0);
                    } catch (final Exception e) {
                        info("......XVM stopped successfully [" + e.getMessage() + "].");
                        return;
                    }
                    info("......waiting for XVM to stop...");
                    sleep(1000);
                }
                warning("......WARNING: Failed to stop the '" + _xvm.name() + "' XVM [?]");
            } catch (Exception e) {
                warning("......WARNING: Failed to stop the '" + _xvm.name() + "' XVM [" + e.toString()
                    + "] ... see troubleshooting logs.");
                troubleshootingInfo(UtlThrowable.prepareStackTrace(e));
            }
        }
    }
}
