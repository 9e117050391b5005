/*
 * Sends a named command, with optional quoted parameters, to one app in one configured XVM. parse
 * accepts "instruct the <app> app in the <xvm> xvm to <command> [with <params>]" and stores the
 * app, the XVM, the command and a parameter string. execute joins the command and parameters into
 * one string and sends it through remoteCommand, except in mock mode.
 */
package com.prilavia.controller;

import com.prilavia.util.UtlText;

final class Instruct extends Command {

    private String _appName, _command;
    private XVM _xvm;
    /**
     * Holds the quoted parameters joined by spaces, or the literal "null" when none were given;
     * execute checks for that literal to decide whether to append anything.
     */
    private String _args;

    Instruct(Controller controller, ProgressMonitorHelper progressMonitorHelper, System system, Script script, int lineNum,
        String line) {
        super(controller, progressMonitorHelper, system, script, lineNum, line);
    }

    private final void syntaxError(int lineNum) {
        error("Line " + lineNum
            + ": Syntax error: instruct the <appName> app in the <xvmName> xvm to <command> [with <params>]");
    }

    @Override
    final String name() {
        return "instruct";
    }

    @Override
    final boolean parse(Command.Args tokenizer) {

        // the <appName> app in the <xvmName> xvm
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
            error("Line " + lineNum() + ": XVM '" + token + "' is not configured in the '" + system().getHome().getName()
                + "' system");
        }
        if (!tokenizer.hasMoreTokens() || !tokenizer.nextToken().equalsIgnoreCase("xvm")) {
            syntaxError(lineNum());
        }

        // to <command>
        if (!tokenizer.hasMoreTokens() || !tokenizer.nextToken().equalsIgnoreCase("to")) {
            syntaxError(lineNum());
        }
        if (!tokenizer.hasMoreTokens()) {
            syntaxError(lineNum());
        }
        _command = tokenizer.nextToken();
        // Everything after the command word is taken as a whole, and the first of these tokens
        // must be "with".
        String[] remainingArgs = getRemainingArgs(tokenizer);

        int index = 0;

        // [with <params>]
        if (index < remainingArgs.length && !"with".equalsIgnoreCase(remainingArgs[index++])) {
            syntaxError(lineNum());
        }

        // Remaining args are the command params (we quote the arg and escape any quotes in it)
        if (index < remainingArgs.length) {
            StringBuilder sb = new StringBuilder();
            while (index < remainingArgs.length) {
                sb.append(UtlText.quoteAndEscape(remainingArgs[index++]));
                if (index < remainingArgs.length) {
                    sb.append(" ");
                }
            }
            _args = sb.toString();
        } else {
            _args = "null";
        }
        return true;
    }

    @Override
    final void execute() {
        if (!mock()) {
            try {
                // With no parameters only the command word is sent; otherwise the command, a
                // space, then _args. The flag true and the count 5 are passed through unchanged.
                Object result = remoteCommand(_xvm.name(), _appName, _args.equalsIgnoreCase("null") ? _command
                    : _command + " " + _args, true, 5);
                troubleshootingInfo("...completed (response: " + result + ")");
            } catch (Exception e) {
                // An unreachable XVM is logged and skipped only when unreachable XVMs are
                // configured as non-fatal; every other failure is reported with the script line
                // number.
                if (e instanceof XVMUnreachableException && isTreatUnreachableXVMAsNonFatal()) {
                    info("......xvm '" + _xvm.name() + "' is unreachable. configured to ignore...");
                } else {
                    error("Line " + lineNum() + ": Failed to execute command [" + e.toString() + "].", e);
                }
            }
        }
    }

    @Override
    final void cleanup() {}
}
