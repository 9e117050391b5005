/*
 * Implements the "collect" script command. Parsing reads a remote command, an app name, an XVM
 * configured in the system, and an identifier that names a new results directory. Executing sends
 * the command to that app, splits the text reply into records, and writes each record's value to
 * its own file in the results directory. Mock commands parse but write nothing.
 */
package com.prilavia.controller;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.StringTokenizer;

final class Collect extends Command {

	private String _command;
	private String _appName;
	private XVM _xvm;
	private File _resultsDir;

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
	Collect(Controller controller, ProgressMonitorHelper progressMonitorHelper, System system, Script script, int lineNum, String line) {
		super(controller, progressMonitorHelper, system, script, lineNum, line);
	}
	
	/**
	 * Display syntax error
	 */
	private final void syntaxError(int lineNum) {
		error("Line " + lineNum + 
			": Syntax error: collect <command> from the <appName> app in the <xvmName> xvm record as <identifier>");
	}

	/* (non-Javadoc)
	 * @see com.prilavia.controller.Command#name()
	 */
	final String name() {
		return "collect";
	}
	
	/* (non-Javadoc)
	 * @see com.prilavia.controller.Command#parse(com.prilavia.controller.Command.Args)
	 */
	final boolean parse(Args tokenizer) {
		if (!tokenizer.hasMoreTokens()) {
			syntaxError(lineNum());
		}
		_command = tokenizer.nextToken();
		if (!tokenizer.hasMoreTokens() || !tokenizer.nextToken().equalsIgnoreCase("from")) {
			syntaxError(lineNum());
		}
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
		if (!tokenizer.hasMoreTokens() || !tokenizer.nextToken().equalsIgnoreCase("record")) {
			syntaxError(lineNum());
		}
		if (!tokenizer.hasMoreTokens() || !tokenizer.nextToken().equalsIgnoreCase("as")) {
			syntaxError(lineNum());
		}
		if (!tokenizer.hasMoreTokens()) {
			syntaxError(lineNum());
		}
		
		// The directory is derived from the script and the identifier and must not exist yet, so
		// each run id records into a fresh directory.
		_resultsDir = system().getResultsDir(script(), tokenizer.nextToken());
		if (_resultsDir.exists()) {
			error("Line " + lineNum() + ": Results directory '" + _resultsDir + " already exists. Delete the existing directory or use a different run id (nv.controller.run.id)."); 
		}
		return true;
	}

	/* (non-Javadoc)
	 * @see com.prilavia.controller.Command#execute()
	 */
	final void execute() {
		if (!mock()) {
			try {
				_resultsDir.mkdirs();
				// Runs the command synchronously with one app ping attempt and treats the reply as
				// text.
				String result = (String)remoteCommand(_xvm.name(), _appName, _command, true, 1);
				// Records are separated by "|" and fields by "^": a reply of "cpu^12|mem^40"
				// writes a file cpu holding 12 and a file mem holding 40.
				StringTokenizer recordTokenizer = new StringTokenizer(result.trim(), "|");
			    while (recordTokenizer.hasMoreTokens()) {
			    	String token = recordTokenizer.nextToken();
			    	StringTokenizer fieldTokenizer = new StringTokenizer(token, "^");
			    	File resultFile = resolveResultFile(fieldTokenizer.nextToken());
			    	PrintWriter resultWriter = new PrintWriter(resultFile);
					try {
						// A record with no "^" value still creates its file, which then holds an
						// empty line.
						resultWriter.println(fieldTokenizer.hasMoreTokens() ? fieldTokenizer.nextToken() : "");
					} finally {
						resultWriter.close();	
					}
			    }
			} catch (Exception e) {
				// Any failure, including a malformed reply or a rejected file name, is reported
				// with the script line number.
				error("Line " + lineNum() + ": Failed to collect stats [" + e.toString() + "].", e);
			}
		}
	}

	/**
	 * Resolves a result file name within the results directory
	 */
	private final File resolveResultFile(String fileName) throws IOException {
		// Canonical paths resolve ".." and links, so a name like "../x" that leaves the directory
		// is rejected.
		File resultFile = new File(_resultsDir.getAbsolutePath(), fileName);
		// The trailing separator stops a sibling such as results2 from passing the prefix test for
		// results.
		String basePath = _resultsDir.getCanonicalPath() + File.separator;
		if (!resultFile.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Result file '" + fileName + "' is outside the results directory '" + _resultsDir + "'");
		}
		return resultFile;
	}

	/* (non-Javadoc)
	 * @see com.prilavia.controller.Command#cleanup()
	 */
	final void cleanup() {
	}
}
