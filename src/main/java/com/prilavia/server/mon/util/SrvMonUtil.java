package com.prilavia.server.mon.util;

import com.prilavia.server.mon.cnc.ISrvMonCommandDescription;
import com.prilavia.server.mon.cnc.SrvMonCommandDescription;

/**
 * Monitoring helpers.
 */
public final class SrvMonUtil {
    private SrvMonUtil() {
    }

    /**
     * Prints a command's usage: its name with its arguments (optional ones in brackets), its
     * aliases, its description and one line per argument.
     * 
     * @param command command description
     * @param sb receives the text
     */
    public static void printCommmandUsage(final ISrvMonCommandDescription command, final StringBuilder sb) {
        sb.append("Usage: ").append(command.getName());
        for (SrvMonCommandDescription.Argument argument : command.getArguments()) {
            sb.append(argument.required ? " <" : " [<").append(argument.name).append(argument.required ? ">" : ">]");
        }
        sb.append("\n");
        if (command.getAliasesEmptyIfNull().length > 0) {
            sb.append("Aliases: ").append(String.join(", ", command.getAliasesEmptyIfNull())).append("\n");
        }
        if (command.getDescription() != null) {
            sb.append(command.getDescription()).append("\n");
        }
        for (SrvMonCommandDescription.Argument argument : command.getArguments()) {
            sb.append("...").append(argument.name).append(" (").append(argument.type).append(argument.required ? ", required" : ", optional").append(")");
            if (argument.description != null) {
                sb.append(": ").append(argument.description);
            }
            sb.append("\n");
        }
    }
}
