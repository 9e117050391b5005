/*
 * Prepares one named XVM, or every XVM, with the configured distribution by running the external
 * rucprep script, locally through sh when the host is "." and over ssh otherwise. parse records
 * the ssh credentials, the distribution file and the target. execute runs the script for each XVM,
 * relays and collects its merged output, and reports a nonzero exit code as an error that includes
 * that output. It then marks the XVM as provisioned.
 */
package com.prilavia.controller;

import com.prilavia.controller.util.ProcessHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

final class Provision extends Command {

    private String _sshUser, _sshKeyFile;
    private File _distribution;
    /**
     * Null after "all xvms", which makes execute loop over every configured XVM.
     */
    private XVM _xvm;

    Provision(Controller controller, ProgressMonitorHelper progressMonitorHelper, System system, Script script, int lineNum,
        String line) {
        super(controller, progressMonitorHelper, system, script, lineNum, line);
    }

    private final void syntaxError(int lineNum) {
        error("Line " + lineNum + ": Syntax error: provision all xvms | the <xvmName> xvm");
    }

    private final ProcessBuilder createProvisioner() {
        if (!_xvm.host().equals(".") && (_sshUser == null || _sshKeyFile == null)) {
            error("ssh user and key file needs to be provided for remote execution");
        }
        List<String> command = new ArrayList<>();
        command.add(resolveScript("rucprep"));
        command.add(_xvm.host().equals(".") ? "sh" : "ssh");
        // The script gets the distribution's directory and file name as separate arguments.
        // "/opt/dist/pkg.tgz" gives "/opt/dist" and "pkg.tgz"; a bare "pkg.tgz" has no parent, so
        // the absolute path of the current directory is used.
        command.add((_distribution.getParent() == null ? new File(".") : _distribution.getParentFile()).getAbsolutePath());
        command.add(_distribution.getName());
        command.add(_xvm.runDir());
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

    @Override
    final String name() {
        return "provision";
    }

    @Override
    final boolean parse(Command.Args tokenizer) {
        _sshUser = getSshUser();
        _sshKeyFile = getSshKeyFile();
        _distribution = getDistribution();
        if (!tokenizer.hasMoreTokens()) {
            syntaxError(lineNum());
        }
        String token = tokenizer.nextToken();
        // "the" and "all" must be lowercase, while "xvm" and "xvms" match in any case.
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
        return true;
    }

    @Override
    final void execute() {
        try {
            // Provision all
            if (_xvm == null) {
                // Each XVM is stored in _xvm and provisioned by a recursive call that takes the
                // single-XVM path.
                for (XVM xvm : system().getXVMs()) {
                    _xvm = xvm;
                    execute();
                }
                return;
            }
            if (!mock()) {
                info("......provisioning '" + _xvm.name() + "' ('" + _xvm.toString() + "')...");
                ProcessBuilder pb = createProvisioner();
                Process process = pb.start();
                BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
                // The output is also kept so that a nonzero exit code can put the full script
                // output in the error message.
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    troubleshootingInfo(line);
                    sb.append(line).append("\n");
                }
                // Interrupted waits are retried until the process has exited.
                while (true) {
                    try {
                        process.waitFor();
                    } catch (InterruptedException ex) {
                        continue;
                    }
                    if (process.exitValue() != 0) {
                        error("Provision failed [exit code '" + process.exitValue() + "']:\n" + sb);
                    }
                    break;
                }
            }
            // This line is also reached in mock mode, so the XVM is flagged as provisioned without
            // the script having run.
            _xvm.provisioned(true);
        } catch (Exception e) {
            error("Provision failed [" + e.toString() + "]", e);
        }
    }

    @Override
    final void cleanup() {}
}
