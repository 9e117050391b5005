package com.prilavia.server.mon.cnc;

import java.util.List;

/**
 * Describes a command an app serves: its name, aliases, what it does and its arguments.
 */
public interface ISrvMonCommandDescription {
    /**
     * Gets the command name.
     * 
     * @return name
     */
    public String getName();

    /**
     * Gets the aliases of the command.
     * 
     * @return aliases, empty when it has none
     */
    public String[] getAliasesEmptyIfNull();

    /**
     * Gets what the command does.
     * 
     * @return description
     */
    public String getDescription();

    /**
     * Gets the arguments, in order.
     * 
     * @return arguments
     */
    public List<SrvMonCommandDescription.Argument> getArguments();
}
