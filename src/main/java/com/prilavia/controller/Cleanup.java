/*
 * Implements "cleanup [all]", which runs the cleanup step of the script's commands in reverse
 * order, so later commands are undone before the ones they followed.
 */
package com.prilavia.controller;

import java.util.ListIterator;

final class Cleanup extends Command {

	private boolean all;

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
	Cleanup(Controller controller, ProgressMonitorHelper progressMonitorHelper, System system, Script script, int lineNum, String line) {
		super(controller, progressMonitorHelper, system, script, lineNum, line);
	}
	
	/**
	 * Display syntax error
	 */
	private final void syntaxError(int lineNum) {
		error("Line " + lineNum + 
			": Syntax error: cleanup [all]");
	}

	/* (non-Javadoc)
	 * @see com.prilavia.controller.Command#name()
	 */
	final String name() {
		return "cleanup";
	}
	
	/* (non-Javadoc)
	 * @see com.prilavia.controller.Command#parse(com.prilavia.controller.Command.Args)
	 */
	final boolean parse(Args tokenizer) {
		if (tokenizer.hasMoreTokens()) {
			if (!tokenizer.nextToken().equalsIgnoreCase("all")) {
				syntaxError(lineNum());
			}
			// Any extra token other than "all" is reported as a syntax error, and "all" extends
			// cleanup to mock commands.
			all = true;
		}

		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.prilavia.controller.Command#execute()
	 */
	final void execute() {
		if (!mock()) {
			ListIterator<Command> iterator = script().commands().listIterator();
			while (iterator.hasNext()) iterator.next(); 
			while (iterator.hasPrevious()) {
				Command command = iterator.previous();
				// Without "all", mock commands are skipped: for commands [a, b, c] with b mocked,
				// cleanup runs on c and then on a.
				if (all || !command.mock()) {
					command.cleanup();
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.prilavia.controller.Command#cleanup()
	 */
	final void cleanup() { }
}
