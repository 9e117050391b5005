package com.prilavia.server.mon.cnc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A command description as an XVM sends it with its app's up event.
 */
public final class SrvMonCommandDescription implements ISrvMonCommandDescription, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * One argument of a command.
     */
    public static final class Argument implements Serializable {
        private static final long serialVersionUID = 1L;

        /** argument name */
        public final String name;

        /** argument type */
        public final SrvMonArgumentType type;

        /** whether the argument must be given */
        public final boolean required;

        /** what the argument is */
        public final String description;

        /**
         * Constructor.
         * 
         * @param name name
         * @param type type
         * @param required whether required
         * @param description description
         */
        public Argument(final String name, final SrvMonArgumentType type, final boolean required, final String description) {
            this.name = name;
            this.type = type;
            this.required = required;
            this.description = description;
        }
    }

    private final String _name;
    private final String[] _aliases;
    private final String _description;
    private final ArrayList<Argument> _arguments = new ArrayList<Argument>();

    /**
     * Constructor.
     * 
     * @param name name
     * @param aliases aliases (may be null)
     * @param description description
     */
    public SrvMonCommandDescription(final String name, final String[] aliases, final String description) {
        _name = name;
        _aliases = aliases;
        _description = description;
    }

    /**
     * Adds an argument after those already added.
     * 
     * @param argument argument
     * @return this description
     */
    public final SrvMonCommandDescription addArgument(final Argument argument) {
        _arguments.add(argument);
        return this;
    }

    @Override
    public final String getName() {
        return _name;
    }

    @Override
    public final String[] getAliasesEmptyIfNull() {
        return _aliases != null ? _aliases : new String[0];
    }

    @Override
    public final String getDescription() {
        return _description;
    }

    @Override
    public final List<Argument> getArguments() {
        return _arguments;
    }
}
