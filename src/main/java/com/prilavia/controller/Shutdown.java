/*
 * Implements the shutdown script command, which either stops one named XVM or, when no name is
 * given, cleans up every Launch command in the script in reverse order. parse reads the optional
 * form "the <name> xvm" and looks the XVM up, and execute does nothing for mock commands.
 */
package com.prilavia.controller;

import com.prilavia.util.UtlThrowable;

import java.util.ListIterator;

final class Shutdown extends Command
{
    /**
     * Null for a bare shutdown or when the name was not found; execute then takes the cleanup
     * path.
     */
    private XVM _xvm;

    Shutdown(Controller controller, ProgressMonitorHelper progressMonitorHelper, System system, Script script, int lineNum, String line)
    {
        super(controller, progressMonitorHelper, system, script, lineNum, line);
    }

    private final void syntaxError(int lineNum)
    {
        error("Line " + lineNum + ": Syntax error: shutdown");
    }

    @Override
    final String name()
    {
        return "shutdown";
    }

    @Override
    final boolean parse(Command.Args tokenizer)
    {
        // Accepts either no arguments or exactly "the <name> xvm", with "the" and "xvm" matched
        // case-insensitively.
        if (tokenizer.hasMoreTokens()) {
            if (!tokenizer.nextToken().equalsIgnoreCase("the")) {
                syntaxError(lineNum());
            }

            if (!tokenizer.hasMoreTokens()) {
                syntaxError(lineNum());
            }

            final String token = tokenizer.nextToken();
            _xvm = system().getXVM(token);
            if (_xvm == null) {
                error("Line " + lineNum() + ": XVM '" + token + "' is not configured in the '" + system().getHome().getName() + "' system");
            }

            if (!tokenizer.hasMoreTokens() || !tokenizer.nextToken().equalsIgnoreCase("xvm")) {
                syntaxError(lineNum());
            }
        }
        return true;
    }

    @Override
    final void execute()
    {
        if (!mock()) {
            if (_xvm != null) {
                info("......stopping XVM '" + _xvm.name() + "'...");
                try {
                    // Sends kill, then polls with an empty remote command up to five times, one
                    // second apart; a poll that throws is taken to mean the XVM has stopped.
                    remoteCommand(_xvm.name(), null, "kill", false, 0);
                    for (int i = 0; i < 5; i++) {
                        try {
                            remoteCommand(_xvm.name(), null, null, false, 0);
                        }
                        catch (Exception e) {
                            info("......XVM stopped successfully [" + e.getMessage() + "].");
                            return;
                        }
                        info("......waiting for XVM to stop...");
                        sleep(1000);
                    }
                    warning("......WARNING: Failed to stop the '" + _xvm.name()+ "' XVM [?]");
                    return;
                }
                catch (final Exception err) {
                    err.printStackTrace();
                    warning("......WARNING: Failed to stop the '" + _xvm.name()+ "' XVM [" + err.toString() + "] ... see troubleshooting log.");
                    troubleshootingInfo(UtlThrowable.prepareStackTrace(err));
                }
            }
            else {
                // Moves to the end of the list first, so commands are visited from last to first
                // and launches are cleaned up in reverse order.
                final ListIterator<Command> iterator = script().commands().listIterator();
                while (iterator.hasNext())
                    iterator.next();

                while (iterator.hasPrevious()) {
                    final Command command = iterator.previous();
                    if (command instanceof Launch)
                        command.cleanup();
                }
            }
        }
    }

    /**
     * This command has nothing to undo.
     */
    @Override
    final void cleanup()
    {
    }
}
