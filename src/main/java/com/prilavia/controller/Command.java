package com.prilavia.controller;

import java.io.File;
import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * Base class for all scripting commands
 */
public abstract class Command {
	// parms
	private final Controller _controller;
	/**
	 * Collaborators are fixed at construction. Only the mock flag changes afterwards.
	 */
	private final ProgressMonitorHelper _progressMonitorHelper;
	private final System _system;
	private final Script _script;
	private final int _lineNum;
	private final String _line;
	
	// state
	private boolean _mock;
	
	/**
	 * Args is a wrapper for handling argument parsing
	 *
	 */
	static class Args {
	    /** args */
	    private String[] args;
	    
	    /** index */
	    private int index;
	    
	    /**
	     * Constructor
	     * 
	     * @param args
	     * @param index
	     */
	    Args(String[] args, int index) {
	    	// The array is kept without copying. index is the position of the next token to hand
	    	// out.
	    	this.args = args;
	    	this.index = index;
	    }
	    
        /**
         * @return true if it has more args
         */
        public boolean hasMoreTokens() { 
	        return index < args.length; 
	    }

        /**
         * @return the current arg
         */
        public String nextToken() { 
        	// Reading past the end throws NoSuchElementException instead of returning null.
        	if (index >= args.length) {
        		throw new NoSuchElementException("no more arguments"); 
        	}
	        return args[index++]; 
	    }
        
        /**
         * @return remaining unparsed args
         */
        public String[] remainingArgs() {
        	if (!hasMoreTokens()) { return new String[0]; }
        	// Returns a copy and does not advance. For example, args {"a","b","c"} at index 1 give
        	// {"b","c"}.
        	return Arrays.copyOfRange(args, index, args.length);
        }
	}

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
	Command(Controller controller, ProgressMonitorHelper progressMonitorHelper, System system, Script script, int lineNum, String line) {
		_controller = controller;
		_progressMonitorHelper = progressMonitorHelper;
		_system = system;
		_script = script;
		_lineNum = lineNum;
		_line = line;
	}

	/**
	 * Subclasses skip real work in execute when mocked. Cleanup skips mocked commands unless "all"
	 * is given.
	 */
	public final boolean mock() { return _mock; }

	/**
	 * Sets whether this command is a mock
	 * 
	 * @param val
	 * @return this command
	 */
	final Command mock(boolean val) {
		// Returns this so the call can be chained after construction.
		_mock = val;
		return this;
	}
	
	/**
	 * @return the system (or null)
	 */
	final System system() {
		return _system;
	}
	
	/**
	 * @return the script (or null)
	 */
	final Script script() {
		return _script;
	}
	
	/**
	 * Writes an error output message
	 * 
	 * @param message
	 */
	final void error(String message) {
		_progressMonitorHelper.error(message);
	}
	
	/**
	 * Writes an error output message
	 * 
	 * @param message
	 */
	final void error(String message, Throwable thrown) {
		_progressMonitorHelper.error(message, thrown);
	}
	
	final void troubleshootingInfo(String message) {
		_progressMonitorHelper.troubleshootingInfo(message);
	}

	final void info(String message) {
		_progressMonitorHelper.info(message);
	}

	final void warning(String message) {
		_progressMonitorHelper.warning(message);
	}

	final String getSshUser() {
		return _controller.getSshUser();
	}

	final String getSshKeyFile() {
		return _controller.getSshKeyFile();
	}
	
	final boolean isTreatUnreachableXVMAsNonFatal() {
		return _controller.isTreatUnreachableXVMAsNonFatal();
	}

	final String resolveScript(String name) {
		return _controller.resolveScript(name);
	}
	
	/**
	 * This overload also controls whether to wait for the XVM to launch before sending the
	 * command.
	 */
	final Object remoteCommand(String xvmName, String appName, String command, boolean sync, boolean waitForXVMToLaunch, int numAppPingAttempts) throws Exception {
		return _progressMonitorHelper.remoteCommand(xvmName, appName, command, sync, waitForXVMToLaunch, numAppPingAttempts);
	}

	final Object remoteCommand(String xvmName, String appName, String command, boolean sync, int numAppPingAttempts) throws Exception {
		return _progressMonitorHelper.remoteCommand(xvmName, appName, command, sync, numAppPingAttempts);
	}

	final File getDistribution() {
		return _controller.getDistribution();
	}
	
	final String getDistributionPlatform() {
		return _controller.getDistributionPlatform();
	}
	
	/**
	 * Used together with the minor version, for example by Configure to choose the configuration
	 * format.
	 */
	final int getDistributionMajorVersion() {
		return _controller.getDistributionMajorVersion();
	}
	
	final int getDistributionMinorVersion() {
		return _controller.getDistributionMinorVersion();
	}
	
	final void sleep(long ms) {
		_controller.sleep(ms);
	}
	
	/**
	 * @return the command name
	 */
	abstract String name();
	
	/**
	 * Parses the supplied arguments
	 * 
	 * @param tokenizer
	 * @return whether it should be remembered for cleanup or not 
	 */
	abstract boolean parse(Args tokenizer);
	
	/**
	 * Executes the command
	 */
	abstract void execute();
	
	/**
	 * Cleans up any resources
	 */
	abstract void cleanup();
	
	/**
	 * @return the line number
	 */
	public final int lineNum() {
		return _lineNum;
	}

	/**
	 * @return the line
	 */
	public final String line() {
		return _line;
	}
	
	/**
	 * @return the remaining unparsed args
	 */
	protected final String[] getRemainingArgs(Args tokenizer) {
		// Does not consume the tokens. A later nextToken still returns the first remaining one.
		return tokenizer.remainingArgs();
	}
}
