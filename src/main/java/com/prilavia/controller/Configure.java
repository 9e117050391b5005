/*
 * Implements "configure all xvms" and "configure the <xvmName> xvm" by running an external
 * configuration script for each chosen XVM, locally through sh or on a remote host through ssh.
 * Parsing records the target XVM and the controller's ssh settings. Executing builds the process,
 * streams its merged output to troubleshooting messages, and reports a non-zero exit code together
 * with the captured output.
 */
package com.prilavia.controller;

import com.prilavia.controller.util.ProcessHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

final class Configure extends Command {
	
	private String _sshUser;
	private String _sshKeyFile;
	private XVM _xvm;
	
	/**
	 * Constructor
	 * 
	 * @param controller 
	 * @param progressMonitorHelper 
	 * @param system 
	 * @param script 
	 * @param lineNum 
	 * @param line 
	 */
	Configure(Controller controller, ProgressMonitorHelper progressMonitorHelper, System system, Script script, int lineNum, String line) {
		super(controller, progressMonitorHelper, system, script, lineNum, line);
	}

	private final boolean distributeXcs() {
		// True for versions before 3.14. For example, 3.13 and 2.20 give true, while 3.14 and 4.0
		// give false.
		return getDistributionMajorVersion() < 3 || (getDistributionMajorVersion() == 3 && getDistributionMinorVersion() < 14);
	}

	private final ProcessBuilder createConfigurer(XVM xvm) throws Exception {
		// A host of "." means the XVM runs locally; any other host needs both the ssh user and the
		// key file.
		if (!xvm.host().equals(".") && (_sshUser == null || _sshKeyFile == null)) {
			error("ssh user and key file needs to be provided for remote execution");
		}
		// Older distributions receive the XCS file and the rucconfig1 script, while newer ones
		// receive the config file and rucconfig2.
		File configFile = distributeXcs() ? xvm.getXcsFile() : xvm.getConfigFile();
		File envFile = xvm.getEnvironmentFile();
		File jvmParamsFile = xvm.getJVMParamsFile();
		
		List<String> command = new ArrayList<String>();
		command.add(resolveScript(distributeXcs() ? "rucconfig1" : "rucconfig2"));
		// Script arguments are positional: mode, run directory, config directory, config file
		// name, environment file, JVM params file or "default", then, for remote hosts only, the
		// login, key file and ssh port.
		command.add(xvm.host().equals(".") ? "sh" : "ssh");
		command.add(xvm.runDir());
		command.add(configFile.getParent());
		command.add(configFile.getName());
		command.add(envFile.getAbsolutePath());
		command.add(jvmParamsFile != null ? jvmParamsFile.getAbsolutePath() : "default");
		if (!xvm.host().equals(".")) {
			command.add(_sshUser + "@" + xvm.host());
			command.add(_sshKeyFile);
			command.add(String.valueOf(xvm.sshPort()));
		}
		
		ProcessBuilder pb = new ProcessBuilder(command);
		// Merging stderr into stdout lets execute drain all output through one reader.
		pb.redirectErrorStream(true);
		
		ProcessHelper.cleanEnvironment(pb.environment());	
		return pb;
	}

	/**
	 * Display syntax error
	 */
	private final void syntaxError(int lineNum) {
		error("Line " + lineNum + 
			": Syntax error: configure all xvms | the <xvmName> xvm");
	}

	/* (non-Javadoc)
	 * @see com.prilavia.controller.Command#name()
	 */
	final String name() {
		return "configure";
	}
	
	/* (non-Javadoc)
	 * @see com.prilavia.controller.Command#parse(com.prilavia.controller.Command.Args)
	 */
	final boolean parse(Args tokenizer) {
		// The ssh settings are read here, at parse time, and used later when the process is built.
		_sshUser = getSshUser();
		_sshKeyFile = getSshKeyFile();		
		
		if (!tokenizer.hasMoreTokens()) syntaxError(lineNum());
		String token = tokenizer.nextToken();
		// The leading "the" or "all" must match case exactly, while "xvm" and "xvms" are compared
		// ignoring case.
		if (token.equals("the")) {
			if (!tokenizer.hasMoreTokens()) syntaxError(lineNum());
			token = tokenizer.nextToken();
			_xvm = system().getXVM(token);
			if (_xvm == null) {
				error("Line " + lineNum() + ": XVM '" + token + "' is not configured in the '" + system().getHome().getName() + "' system"); 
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

	/* (non-Javadoc)
	 * @see com.prilavia.controller.Command#execute()
	 */
	final void execute() {
		try {
			// A null XVM means all XVMs: each loop pass sets the field and calls execute again,
			// which then takes the single-XVM branch.
			if (_xvm == null) {
				for (XVM xvm : system().getXVMs()) {
					_xvm = xvm;
					execute();
				}
			} else {
				if (!mock()) {
					info("......configuring '" + _xvm.name() + "'...");
					ProcessBuilder pb = createConfigurer(_xvm);
					Process process = pb.start();
			        BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
			        StringBuilder sb = new StringBuilder();
			        String line;
			        // Reading the output to its end before waiting keeps the child process from
			        // blocking on a full pipe.
			        while ((line = br.readLine()) != null) {
			        	troubleshootingInfo(line);
			        	sb.append(line).append("\n");
			        }
		        	// Interrupts are ignored and the wait is retried, so the exit code is read
		        	// only after the process has ended.
		        	while (true) {
		        		try {
		        			process.waitFor();
		        			break;
		        		} catch (InterruptedException e) {} // ignore
		        	}
		        	if (process.exitValue() != 0) {
		        		error("Configure failed [exit code '" + process.exitValue() + "']:\n" + sb);
		        	}
				}
			}
			
		} catch (Exception e) {
			error("Configure failed [" + e.toString() + "]", e);
		}
	}

	/* (non-Javadoc)
	 * @see com.prilavia.controller.Command#cleanup()
	 */
	final void cleanup() {}
}
