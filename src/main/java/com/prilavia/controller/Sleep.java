/*
 * Implements the script command "sleep for <time>". parse joins every token after "for" into one
 * duration string and turns it into an interval, and execute then blocks the script thread for
 * that long unless the script runs in mock mode.
 */
package com.prilavia.controller;

import com.prilavia.util.UtlUnit;

import java.util.concurrent.TimeUnit;

final class Sleep extends Command {

	private long _interval;
	
	Sleep(Controller controller, ProgressMonitorHelper progressMonitorHelper, System system, Script script, int lineNum, String line) {
		super(controller, progressMonitorHelper, system, script, lineNum, line);
	}

	private final void syntaxError(int lineNum) {
		error("Line " + lineNum + ": Syntax error: sleep for <time> seconds");
	}

	@Override
	final String name() {
		return "sleep";
	}

	@Override
	final boolean parse(Args tokenizer) {
		if (!tokenizer.hasMoreTokens() || !tokenizer.nextToken().equalsIgnoreCase("for")) {
			syntaxError(lineNum());
		}
		if (!tokenizer.hasMoreTokens()) {
			syntaxError(lineNum());
		}
		String duration = tokenizer.nextToken();
		while(tokenizer.hasMoreTokens()) {
			duration = duration + (" " + tokenizer.nextToken());
		}
		// Example: "sleep for 5 seconds" gives the string "5 seconds". UtlUnit is given seconds
		// and milliseconds as its units, and Thread.sleep uses the result as a millisecond count.
		_interval = (long) UtlUnit.parseDuration(duration, TimeUnit.SECONDS, TimeUnit.MILLISECONDS);
		if(_interval < 0) {
			error("Line " + lineNum() + ": Sleep interval must be >= 0");
		}		
		return true;
	}

	@Override
	final void execute() {
		if(!mock()) {
			try {
				// An interrupt ends the wait early and the script goes on.
				Thread.sleep(_interval);
			}
			catch(InterruptedException ie) {}
		}
	}

	@Override
	final void cleanup() {
	}
}
