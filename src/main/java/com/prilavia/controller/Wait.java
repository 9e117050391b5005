/*
 * Parses and runs a script's wait command, which polls an app in an XVM until a remote command
 * gives the wanted answer or a deadline passes. parse() walks the line's tokens in a fixed order:
 * an optional "for" timeout, an optional "with ... polls" interval, then "until the <app> app in
 * the <xvm> xvm" and the condition. It stores the app, XVM, command, accepted values and quoted
 * extra arguments in fields. execute() reads those fields, sending the command repeatedly and
 * sleeping between attempts, so parse() must fill them first.
 */
package com.prilavia.controller;

import com.prilavia.util.UtlDataTypes;
import com.prilavia.util.UtlText;
import com.prilavia.util.UtlUnit;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

final class Wait extends Command{
	Wait(Controller controller, ProgressMonitorHelper progressMonitorHelper, System system, Script script, int lineNum, String line){
		super(controller, progressMonitorHelper, system, script, lineNum, line);
	}
	
	/**
	 * Default deadline of one day in milliseconds, used when the line has no "for" clause.
	 */
	long _timeout = (long)UtlUnit.convertDuration(1.0, TimeUnit.DAYS, TimeUnit.MILLISECONDS);
	/**
	 * Default gap between polls of five seconds in milliseconds, used when the line has no "with
	 * ... polls" clause.
	 */
	long _pollingInterval = (long)UtlUnit.convertDuration(5.0, TimeUnit.SECONDS, TimeUnit.MILLISECONDS);
	String _appName;
	XVM _xvm;
	String _command;
	/**
	 * Stays null for the "is <command>" form; otherwise holds the values, any one of which ends
	 * the wait.
	 */
	private List<String> _values;
	/**
	 * Tokens after the condition's "with", each quoted and escaped and joined with spaces; null
	 * when there are none.
	 */
	String _args;
	
	private final void syntaxError(String message, int lineNum) {
		error((message != null ? (message + ": ") : "") + "Line "+lineNum+": Syntax error: wait [for N <timeunit>] [with N <timeunit> polls] until the <appName> app in the <xvmName> xvm {is <command> | <command> is <value> [or value2 [or valueN]]} [with <params>]}");
	}
	
	private final void syntaxError(int lineNum) {
		syntaxError(null, lineNum);
	}
	
	@Override
	final String name() {
		return "wait";
	}
	
	@Override
	final boolean parse(Command.Args tokenizer) {						
		// check for and parse timeout
		if (!tokenizer.hasMoreTokens())
			syntaxError(lineNum());		
		// The first token is "for", "with" or "until"; tok carries the next keyword forward
		// through each optional clause.
		String tok = tokenizer.nextToken();
		if(tok.equals("for")){
			if (!tokenizer.hasMoreTokens())
				syntaxError(lineNum());		
			String timeout = tokenizer.nextToken();
			if (!tokenizer.hasMoreTokens())
				syntaxError(lineNum());		
			String timeunit = tokenizer.nextToken();		
			// The unit is optional. If the token after the number is already "with" or "until",
			// the timeout stays a bare number and that keyword becomes tok. For "for 30 minutes
			// until" the text is "30 minutes"; for "for 30 until" it is "30", parsed with seconds
			// passed as the unit argument.
			if (!timeunit.equalsIgnoreCase("with") && !timeunit.equalsIgnoreCase("until")) {
				timeout += (" " + timeunit);
				if (!tokenizer.hasMoreTokens())
					syntaxError(lineNum());
				tok = tokenizer.nextToken();
			}
			else {
				tok = timeunit;
			}
			_timeout = (long)UtlUnit.parseDuration(timeout, TimeUnit.SECONDS, TimeUnit.MILLISECONDS);
			if(_timeout < 1000)
				syntaxError("Minimum timeout for wait is 1 second", lineNum());
		}		
		// check for and parse polling interval
		if (tok.equals("with")){
			if (!tokenizer.hasMoreTokens())
				syntaxError(lineNum());		
			String pollingInterval = tokenizer.nextToken();
			if (!tokenizer.hasMoreTokens())
				syntaxError(lineNum());		
			// Unlike the timeout, the interval always takes two tokens, a number and a unit,
			// followed by the word "polls". No unit argument is passed when it is parsed.
			pollingInterval += (" " + tokenizer.nextToken());
			if (!tokenizer.hasMoreTokens())
				syntaxError(lineNum());		
			tok = tokenizer.nextToken();
			if(!tok.equals("polls"))
				syntaxError(lineNum());
			_pollingInterval = (long)UtlUnit.parseDuration(pollingInterval, null, TimeUnit.MILLISECONDS);
			if(_pollingInterval < 500)
				syntaxError("Minimum timeout for wait is 500 milliseconds but '"+pollingInterval+"' was specified", lineNum());
			if (!tokenizer.hasMoreTokens())
				syntaxError(lineNum());
			tok = tokenizer.nextToken();
		}		
		// check for "until" keyword
		if (!tok.equals("until"))
			syntaxError(lineNum());	
		if ((!tokenizer.hasMoreTokens()) || (!tokenizer.nextToken().equalsIgnoreCase("the")))
			syntaxError(lineNum());	
		if (!tokenizer.hasMoreTokens())
			syntaxError(lineNum());	
		_appName = tokenizer.nextToken();
		if ((!tokenizer.hasMoreTokens()) || (!tokenizer.nextToken().equalsIgnoreCase("app")))
			syntaxError(lineNum());	
		if ((!tokenizer.hasMoreTokens()) || (!tokenizer.nextToken().equalsIgnoreCase("in")))
			syntaxError(lineNum());
		if ((!tokenizer.hasMoreTokens()) || (!tokenizer.nextToken().equalsIgnoreCase("the")))
			syntaxError(lineNum());
		if (!tokenizer.hasMoreTokens())
			syntaxError(lineNum());	
		String token = tokenizer.nextToken();		
		// The XVM name is looked up in the configured system; an unknown name is reported along
		// with the system's home name.
		_xvm = system().getXVM(token);
		if(_xvm == null)
			error("Line "+lineNum()+": XVM '"+token+"' is not configured in the '"+system().getHome().getName()+"' system");
		if ((!tokenizer.hasMoreTokens()) || (!tokenizer.nextToken().equalsIgnoreCase("xvm")))
			syntaxError(lineNum());	
		
		// process arguments
		if(!tokenizer.hasMoreTokens())
			syntaxError(lineNum());

		String[] remainingArgs = getRemainingArgs(tokenizer);
		int index = 0;
		if(index==remainingArgs.length)
			syntaxError(lineNum());
		// check if first token is "is" -- in which case it's of the form <app> is <command>
		if(remainingArgs[index].equalsIgnoreCase("is")){
			index++;
			if(index==remainingArgs.length)
				syntaxError(lineNum());
			_command = remainingArgs[index++];
		}
		else{
			_command = remainingArgs[index++];
			if(index == remainingArgs.length || !remainingArgs[index++].equalsIgnoreCase("is"))
				syntaxError("Expected 'is' after "+_command, lineNum());
			// Values are separated by "or", and the loop stops once a value is not followed by
			// "or". For "state is Running or Started with x", _command is "state", _values is
			// [Running, Started], and index is left on "with".
			boolean expectingValue = true;
			_values = new ArrayList<String>();
			while(index < remainingArgs.length && expectingValue){
				if("with".equalsIgnoreCase(remainingArgs[index])) {
					// expectingValue is always true inside the loop, so reaching "with" here means
					// "is" or "or" had no value after it.
					if(expectingValue)
						syntaxError("Expected <value> before 'with'", lineNum());
					break;
				}
				_values.add(remainingArgs[index++]);
				expectingValue = false;
				if(index<remainingArgs.length && "or".equals(remainingArgs[index])){
					expectingValue = true;
					index++;				
				}
			}			
			// A list that is empty or ends with "or" still owes a value.
			if(expectingValue)
				syntaxError("Expected <value> after 'is' or 'or'", lineNum());
		}
		// After the command or values, the only token allowed is "with". It is consumed here, and
		// everything after it becomes _args.
		if(index<remainingArgs.length && !"with".equalsIgnoreCase(remainingArgs[index++]))
			syntaxError(lineNum());
		if(index<remainingArgs.length){
			StringBuilder sb = new StringBuilder();
			while(index<remainingArgs.length){
				sb.append(UtlText.quoteAndEscape(remainingArgs[index++]));
				if(index<remainingArgs.length)
					sb.append(" ");
			}
			_args = sb.toString();
		}
		else
			_args = null;
		return true;
	}

	@Override
	final void execute() {
		long start = java.lang.System.currentTimeMillis();
		// The deadline is fixed once, before the first poll, so time spent in remote calls counts
		// against the timeout.
		long deadline = java.lang.System.currentTimeMillis() + _timeout;
		String with = _args!=null ? (" (with "+_args+")") : "";
		// Polling happens only when mock() is false. A pass that does not break sleeps before the
		// next try.
		while(!mock()) {
			// This is checked on every pass; Thread.interrupted() also clears the thread's
			// interrupt flag.
			if(script().aborted() || Thread.interrupted())
				script().abortNow();
			if(_values == null){
				String command = null;
				try{
					info("......checking if "+_appName+" is "+_command+with+"...");
					command = _args == null ? _command : (_command+" "+_args);					
					String value = (String)UtlDataTypes.convert(String.class,remoteCommand(_xvm.name(), _appName, command, true, 1));
					// Only a trimmed, case-insensitive "false" means not yet. Any other answer,
					// including an empty one, ends the wait.
					if(value.trim().equalsIgnoreCase("false"))
						info("......app is not '"+_command+"' (returned false)...");
					else {
						info("......done.");
						break;
					}
				}
				catch(XVMUnreachableException e){
					if(isTreatUnreachableXVMAsNonFatal()){
						info("......xvm '"+_xvm.name()+"' is unreachable. configured to ignore...");
						break;
					}
					error("Line "+lineNum()+": "+e.toString()+".", e);
				}				
				catch(Exception e){
					// In this form other failures are logged and retried until the deadline,
					// whereas the value form reports them at once.
					info("......app is not '"+_command+with+"' [" + e.getMessage() + "]...");				
				}
			}
			else{
				info("......checking if "+_appName+" "+_command+with+" is in '"+_values+"'...");
				try{
					String command = _args == null ? _command : (_command+" "+_args);
					String value = (String)UtlDataTypes.convert(String.class, remoteCommand(_xvm.name(), _appName, command, true, 1));
					// Matching uses List.contains, so the answer must equal a value exactly,
					// including case and spacing.
					if(_values.contains(value)){
						info("......done.");
						break;
					}
					else
						info("......"+_appName+" "+_command+with+" is '"+value+"' (not one of "+_values+"])...");
				}
				catch(Exception e){
					if(e instanceof XVMUnreachableException && isTreatUnreachableXVMAsNonFatal()){
						info("......xvm '"+_xvm.name()+"' is unreachable. configured to ignore...");
						break;
					}
					else{
						error("Line "+lineNum()+": "+_appName+" "+_command+" returned error: [" + e.getMessage() + "].", e);
						return;
					}
				}
			}
			// The last sleep is cut to the time left. With a 5000 ms interval and 3000 ms left it
			// sleeps 3000 ms, and the next pass finds no time left and reports the timeout.
			long pollInterval = Math.min(_pollingInterval, (deadline - java.lang.System.currentTimeMillis()));
			if(pollInterval > 0)
				sleep(pollInterval);
			else
				error("Line "+lineNum()+": "+_appName+" "+_command+" timed out after " + UtlUnit.formatDuration(java.lang.System.currentTimeMillis() - start, TimeUnit.MILLISECONDS));
		}
	}
	@Override
	final void cleanup() {}
}
