/*
 * Handles the script line "assume <script> has run": parsing resolves the named script through the
 * system, checks that the file exists and that the words "has run" follow, then hands the file to
 * the current script's parser. Nothing happens at execute or cleanup time.
 */
package com.prilavia.controller;

import java.io.File;

final class Assume extends Command {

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
	Assume(Controller controller, ProgressMonitorHelper progressMonitorHelper, System system, Script script, int lineNum, String line) {
		super(controller, progressMonitorHelper, system, script, lineNum, line);
	}
	
	/**
	 * Display syntax error
	 */
	private final void syntaxError(int lineNum) {
		error("Line " + lineNum + 
			": Syntax error: assume <script> has run");
	}

	/* (non-Javadoc)
	 * @see com.prilavia.controller.Command#name()
	 */
	final String name() {
		return "assume";
	}
	
	/* (non-Javadoc)
	 * @see com.prilavia.controller.Command#parse(com.prilavia.controller.Command.Args)
	 */
	final boolean parse(Args tokenizer) {
		if (!tokenizer.hasMoreTokens()) {
			syntaxError(lineNum());
		}
		File scriptFile = system().getScriptFile(tokenizer.nextToken());
		if (!scriptFile.exists()) {
			error("Line " + lineNum() + "Script '" + scriptFile.getAbsolutePath() + " does not exist.");
		}
		// Both keywords are compared ignoring case, so "HAS RUN" is accepted too.
		if (!tokenizer.hasMoreTokens() || !tokenizer.nextToken().equalsIgnoreCase("has")) {
			syntaxError(lineNum());
		}
		if (!tokenizer.hasMoreTokens() || !tokenizer.nextToken().equalsIgnoreCase("run")) {
			syntaxError(lineNum());
		}
		script().parse(scriptFile, null, true, true);
		// Returning false keeps this command out of the commands remembered for cleanup, which
		// fits its empty cleanup step.
		return false;
	}

	/* (non-Javadoc)
	 * @see com.prilavia.controller.Command#execute()
	 */
	final void execute() {}

	/* (non-Javadoc)
	 * @see com.prilavia.controller.Command#cleanup()
	 */
	final void cleanup() {}

}
