/*
 * Implements "stop the <appName> app in the <xvmName> xvm". Parsing follows Start without the
 * nowait option and looks up the XVM by name during parse, and execute sends an app_stop request
 * to it. A failure because the XVM is unreachable can be lowered from an error to an info message.
 */
package com.prilavia.controller;

final class Stop extends Command {

	String _appName;
	private XVM _xvm;
	
	Stop(Controller controller, ProgressMonitorHelper progressMonitorHelper, System system, Script script, int lineNum, String line) {
		super(controller, progressMonitorHelper, system, script, lineNum, line);
	}

	private final void syntaxError(int lineNum) {
		error("Line " + lineNum + ": Syntax error: stop the <appName> app in the <xvmName> xvm");
	}

	@Override
	final String name() {
		return "stop";
	}

	@Override
	final boolean parse(Args tokenizer) {
		if (!tokenizer.hasMoreTokens() || !tokenizer.nextToken().equalsIgnoreCase("the")) {
			syntaxError(lineNum());
		}
		if (!tokenizer.hasMoreTokens()) {
			syntaxError(lineNum());
		}
		_appName = tokenizer.nextToken();
		if (!tokenizer.hasMoreTokens() || !tokenizer.nextToken().equalsIgnoreCase("app")) {
			syntaxError(lineNum());
		}
		if (!tokenizer.hasMoreTokens() || !tokenizer.nextToken().equalsIgnoreCase("in")) {
			syntaxError(lineNum());
		}
		if (!tokenizer.hasMoreTokens() || !tokenizer.nextToken().equalsIgnoreCase("the")) {
			syntaxError(lineNum());
		}
		if (!tokenizer.hasMoreTokens()) {
			syntaxError(lineNum());
		}
		String token = tokenizer.nextToken();
		_xvm = system().getXVM(token);
		if (_xvm == null) {
			error("Line " + lineNum() + ": XVM '" + token + "' is not configured in the '" + system().getHome().getName() + "' system");
		}
		if (!tokenizer.hasMoreTokens() || !tokenizer.nextToken().equalsIgnoreCase("xvm")) {
			syntaxError(lineNum());
		}
		return true;
	}

	@Override
	final void execute() {
		if(!mock()) {
			try {
				// Example: "stop the orders app in the xvm1 xvm" sends "app_stop orders". The app
				// name goes in the command text, and null is passed as the app argument.
				remoteCommand(_xvm.name(), null, "app_stop " + _appName, true, 5);
			}
			catch(Exception e) {
				// Only XVMUnreachableException is tolerated, and only when
				// isTreatUnreachableXVMAsNonFatal() returns true. Every other failure, or this one
				// without that setting, is reported as an error with the script line number.
				if(e instanceof XVMUnreachableException &&
				   isTreatUnreachableXVMAsNonFatal()) {
					info("......xvm '" + _xvm.name() + "' is unreachable. configured to ignore...");
				}
				else {
					error("Line " + lineNum() + ": Failed to execute command [" + e.toString() + "].", e);
				}
			}
		}
	}

	@Override
	final void cleanup() {
	}
}
