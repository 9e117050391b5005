/*
 * Implements "validate the <appName> app in the <xvmName> xvm <property> is <value> [or ...] [with
 * ...]". parse checks the keyword sequence, looks up the XVM, and splits the remaining tokens into
 * accepted values and command arguments. execute sends the property name, plus the arguments when
 * present, to the app in that XVM, and reports an error when the trimmed reply is not one of the
 * accepted values.
 */
package com.prilavia.controller;

import com.prilavia.util.UtlDataTypes;
import com.prilavia.util.UtlText;

import java.util.ArrayList;
import java.util.List;

final class Validate extends Command {

	private String _command;
	private String _appName;
	private XVM _xvm;
	private List<String> _values;
	/**
	 * Holds the literal text "null" when no arguments follow, which tells execute to send the
	 * property name alone.
	 */
	private String _args;

	Validate(Controller controller, ProgressMonitorHelper progressMonitorHelper, System system, Script script, int lineNum, String line) {
		super(controller, progressMonitorHelper, system, script, lineNum, line);
	}

	private final void syntaxError(int lineNum) {
		syntaxError(null, lineNum);
	}

	private final void syntaxError(String message, int lineNum) {
		error((message != null ? (message + ": ") : "") + "Line " + lineNum + ": Syntax error: validate the <appName> app in the <xvmName> xvm <property> is <value> [or value2 [or valueN]] [with arg0 ... argN]");
	}

	@Override
	final String name() {
		return "validate";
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
		if (!tokenizer.hasMoreTokens()) {
			syntaxError(lineNum());
		}
		_command = tokenizer.nextToken();
		if (!tokenizer.hasMoreTokens() || !tokenizer.nextToken().equalsIgnoreCase("is")) {
			syntaxError(lineNum());
		}
		if (!tokenizer.hasMoreTokens()) {
			syntaxError(lineNum());
		}
		_values = new ArrayList<String>();
		String[] remainingArgs = getRemainingArgs(tokenizer);
		int index = 0;
		boolean expectingValue = true;
		// Each pass reads one value and goes on only if the next token is a lowercase "or". The
		// loop stops on "with" or after a value not followed by "or". Example: "Started or Running
		// with x" gives values [Started, Running] and leaves index on "with".
		for(;index < remainingArgs.length && expectingValue;) {
	        // "with" is matched case-insensitively, while "or" below must be lowercase. "OR" does
	        // not separate values.
	        if("with".equalsIgnoreCase(remainingArgs[index])) {	                    
	            // "with" directly after "is", or right after an "or", means a value is missing. A
	            // token equal to "with" in any case can never itself be a value.
	            if(expectingValue) {
	                syntaxError("Expected <value> before 'with'", lineNum());
	            }
	            break;
	        }
	        else {
	            _values.add(remainingArgs[index++]);
	            
                /* only expect more if we see the 'or' */
                expectingValue = false;                
                if(index < remainingArgs.length && "or".equals(remainingArgs[index])) {
                    expectingValue = true;
                    index++;
                }
	        }
		}
		// A list that ends with "or" still owes a value.
		if(expectingValue) {
		    syntaxError("Expected <value> after 'or'", lineNum());
		}
		// After the values, only "with" may follow, and the index++ in this test steps past it.
		// For example, "is A B" fails with "Expected 'with' instead of 'B'".
		if(index < remainingArgs.length && !"with".equalsIgnoreCase(remainingArgs[index++])) {
		    syntaxError("Expected 'with' instead of '" + remainingArgs[index-1] + "'", lineNum());
		}
		if(index < remainingArgs.length) {
		    StringBuilder sb = new StringBuilder();
		    for(;index < remainingArgs.length;) {
		        // Each argument is passed through UtlText.quoteAndEscape on its own, and the
		        // results are joined with single spaces.
		        sb.append(UtlText.quoteAndEscape(remainingArgs[index++]));
		        if(index < remainingArgs.length) {
		            sb.append(" ");
		        }
		    }
		    _args = sb.toString();
		}
		else {
		    _args = "null";
		}		
		return true;
	}

	@Override
	final void execute() {
		if(!mock()) {
			try {
				// Unlike Start and Stop, the app name is passed as remoteCommand's second argument
				// rather than inside the command text.
				String result = 
				    ((String)UtlDataTypes.convert(String.class, 
				                                  remoteCommand(
				                                      _xvm.name(), 
				                                      _appName, 
				                                      (_args.equalsIgnoreCase("null") ? _command : (_command + " " + _args)),
				                                      true, 5))
				     ).trim()
				;
				// The reply is converted to a String and trimmed, then matched exactly and
				// case-sensitively against the accepted values, so "started" does not match
				// "Started".
				if(!(_values.contains(result))) {
					error("Line " + lineNum() + ": " + _command + " is not as expected" + " (expected=" + _values.toString() + ", actual=" + result + ").");
				}
			} catch (Exception e) {
			    // As in Stop, an unreachable XVM only logs an info message when it is set to be
			    // non-fatal. Every other failure is reported with the line number.
			    if(e instanceof XVMUnreachableException &&
			       isTreatUnreachableXVMAsNonFatal()) {
                    info("......xvm '" + _xvm.name() + "' is unreachable. configured to ignore...");
			    }
			    else {
			        error("Line " + lineNum() + ": Failed to validate property value [" + e.toString() + "].", e);
			    }
			}
		}
	}

	@Override
	final void cleanup() {
	}
}
