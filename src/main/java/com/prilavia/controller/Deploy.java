/*
 * Deploys the system's jars and resources to one named XVM or to every configured XVM by running
 * the external rucdeploy script, locally through sh when the XVM host is "." and over ssh
 * otherwise. parse reads "deploy to the <xvm> xvm" or "deploy to all xvms", plus an optional
 * "fully provided" flag, and picks up the ssh user and key file. execute then copies any ext jars
 * into the system jars directory and builds the script command with createDeployer. It relays the
 * script's merged output to the troubleshooting trace and turns a nonzero exit code into an error.
 */
package com.prilavia.controller;

import com.prilavia.controller.util.ProcessHelper;
import com.prilavia.util.UtlFile;
import com.prilavia.util.UtlThrowable;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

final class Deploy extends Command {

    private Controller _controller;
    private String _sshUser, _sshKeyFile;
    /**
     * Stays null after parsing "all xvms"; execute reads null as "every configured XVM" and
     * overwrites this field with each XVM in turn.
     */
    private XVM _xvm;
    /**
     * Set only by a trailing "fully provided" and handed to the script as the literal "true" or
     * "false".
     */
    private boolean fullyProvided;

    Deploy(Controller controller, ProgressMonitorHelper progressMonitorHelper, System system, Script script, int lineNum,
        String line) {
        super(controller, progressMonitorHelper, system, script, lineNum, line);
        _controller = controller;
    }

    /**
     * The script receives positional arguments in this order: script path, "sh" or "ssh", run dir,
     * jars dir, resources dir or "none", distribution platform, and the fully-provided flag. A
     * remote host adds user@host, key file and ssh port, so a local deploy passes seven arguments
     * and a remote one ten.
     */
    private final ProcessBuilder createDeployer() {
        if (!_xvm.host().equals(".") && (_sshUser == null || _sshKeyFile == null)) {
            error("ssh user and key file needs to be provided for remote execution");
        }
        List<String> command = new ArrayList<>();
        command.add(resolveScript("rucdeploy"));
        command.add(_xvm.host().equals(".") ? "sh" : "ssh");
        command.add(_xvm.runDir());
        command.add(system().getJarsDir().getAbsolutePath());
        command.add(system().getResourcesDir().exists() ? system().getResourcesDir().getAbsolutePath() : "none");
        command.add(getDistributionPlatform());
        command.add(fullyProvided ? "true" : "false");
        if (!_xvm.host().equals(".")) {
            command.add(_sshUser + "@" + _xvm.host());
            command.add(_sshKeyFile);
            command.add(String.valueOf(_xvm.sshPort()));
        }
        ProcessBuilder pb = new ProcessBuilder(command);
        // Merging stderr into stdout lets execute drain everything the script prints with a single
        // reader.
        pb.redirectErrorStream(true);
        ProcessHelper.cleanEnvironment(pb.environment());
        return pb;
    }

    private final void syntaxError(int lineNum) {
        error(
            "Line " + lineNum + ": Syntax error: deploy to the <xvmName> xvm | to all xvms [fully provided]");
    }

    @Override
    final String name() {
        return "deploy";
    }

    @Override
    final boolean parse(Command.Args tokenizer) {
        _sshUser = getSshUser();
        _sshKeyFile = getSshKeyFile();

        if (!tokenizer.hasMoreTokens() || !tokenizer.nextToken().equalsIgnoreCase("to")) {
            syntaxError(lineNum());
        }
        if (!tokenizer.hasMoreTokens()) {
            syntaxError(lineNum());
        }

        // "the" and "all" are matched case-sensitively, unlike "to", "xvm", "xvms", "fully" and
        // "provided", which match in any case.
        String token = tokenizer.nextToken();
        if (token.equals("the")) {
            if (!tokenizer.hasMoreTokens()) {
                syntaxError(lineNum());
            }
            token = tokenizer.nextToken();
            _xvm = system().getXVM(token);
            if (_xvm == null) {
                error("Line " + lineNum() + ": XVM '" + token + "' is not configured in the '" + system().getHome().getName()
                    + "' system");
            }
            if (!tokenizer.hasMoreTokens() || !tokenizer.nextToken().equalsIgnoreCase("xvm")) {
                syntaxError(lineNum());
            }
        } else if (token.equals("all")) {
            if (!tokenizer.hasMoreTokens() || !tokenizer.nextToken().equalsIgnoreCase("xvms")) {
                syntaxError(lineNum());
            }
        } else {
            syntaxError(lineNum());
        }

        // Any trailing tokens must be exactly "fully provided": "deploy to all xvms fully
        // provided" sets the flag, while "deploy to all xvms fully" is a syntax error.
        if (tokenizer.hasMoreTokens()) {
            if (tokenizer.nextToken().equalsIgnoreCase("fully")) {
                if (tokenizer.hasMoreTokens() && tokenizer.nextToken().equalsIgnoreCase("provided")) {
                    fullyProvided = true;
                } else {
                    syntaxError(lineNum());
                }
            } else {
                syntaxError(lineNum());
            }
        }

        return true;
    }

    @Override
    final void execute() {
        try {
            // Deploy to all XVMS?
            if (_xvm == null) {
                // Each XVM is stored in _xvm and execute recurses, so that call takes the
                // single-XVM path below.
                for (XVM xvm : system().getXVMs()) {
                    _xvm = xvm;
                    execute();
                }
                return;
            }
            if (!mock()) {
                info("......deploying to '" + _xvm.name() + "' ('" + _xvm.toString() + "')...");

                // Copy extras directly to system - post provisioning
                File extDir = new File(_controller.getExtDir());
                // Ext jars are copied into the shared jars directory before the script runs, so
                // the deploy includes them. A failed copy is only a warning, but it skips
                // deploying to this XVM.
                if (extDir.exists()) {
                    troubleshootingInfo(
                        "......copying ext jars from '" + extDir + "' to '" + system().getJarsDir() + "'...");
                    try {
                        UtlFile.copyDirectory(extDir, system().getJarsDir());
                    } catch (IOException e) {
                        warning("Failed to copy jars from ext directory ('" + extDir
                            + "') to system jars directory ('" + system().getJarsDir() + "') :"
                            + UtlThrowable.prepareStackTrace(e));
                        return;
                    }
                }

                ProcessBuilder pb = createDeployer();
                Process process = pb.start();
                BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                // The output is read to end of stream before waiting, so the child cannot stall on
                // a full pipe.
                while ((line = br.readLine()) != null) {
                    troubleshootingInfo(line);
                }
                // An interrupted waitFor is retried until the process has exited, so exitValue is
                // read only from a finished process.
                while (true) {
                    try {
                        process.waitFor();
                    } catch (InterruptedException ex) {
                        continue;
                    }
                    if (process.exitValue() != 0) {
                        error("Deploy failed [exit code '" + process.exitValue() + "']");
                    }
                    break;
                }
            }
        } catch (Exception e) {
            // Any exception from starting the script or reading its output is reported as a deploy
            // failure, with the exception as the cause.
            error("Deploy failed [" + e.toString() + "]", e);
        }
    }

    @Override
    final void cleanup() {}
}
