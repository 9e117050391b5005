/*
 * Implements "start the <appName> app in the <xvmName> xvm [nowait]". parse walks the fixed
 * keyword sequence and looks up the XVM in the system while parsing, so an unknown XVM name is
 * reported before anything runs. execute then sends one app_start request to that XVM, carrying
 * the app name and whether nowait was given.
 */
package com.prilavia.controller;

final class Start extends Command {
	
	private String _appName;
	private XVM _xvm;
	private boolean _async;

	Start(Controller controller, ProgressMonitorHelper progressMonitorHelper, System system, Script script, int lineNum, String line) {
		super(controller, progressMonitorHelper, system, script, lineNum, line);
	}

	private final void syntaxError(int lineNum) {
		error("Line " + lineNum + ": Syntax error: start the <appName> app in the <xvmName> xvm [nowait]");
	}

	@Override
	final String name() {
		return "start";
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
		// Only one optional trailing token is accepted, and it must be "nowait". Any other word is
		// a syntax error, and a trailing token is what sets _async.
		if(tokenizer.hasMoreTokens()) {
			if (!tokenizer.hasMoreTokens() || !tokenizer.nextToken().equalsIgnoreCase("nowait")) {
				syntaxError(lineNum());
			}
			_async = true;
		}
		return true;
	}

	@Override
	final void execute() {
		try {
			if(!mock()) {
			    // Example: "start the orders app in the xvm1 xvm nowait" sends "app_start orders
			    // true", and without nowait the flag text is "false". The app goes in the command
			    // text while the app argument is null.
			    remoteCommand(_xvm.name(), null, "app_start " + _appName + " " + _async, true, 5);
			}
		}
		catch(Exception e) {
			error("Line " + lineNum() + ": Failed to execute command [" + e.toString() + "].", e);
		}
	}

	@Override
	final void cleanup() {
	}
}
