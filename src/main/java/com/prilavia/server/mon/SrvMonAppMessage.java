package com.prilavia.server.mon;

import com.prilavia.server.mon.cnc.SrvMonCommandDescription;

import java.io.Serializable;

/**
 * An XVM's notice that one of its apps went up or down, with what the app holds: its commands,
 * clients, flows and bus connections.
 */
public final class SrvMonAppMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * One bus connection of an app.
     */
    public static final class Bus implements Serializable {
        private static final long serialVersionUID = 1L;

        /** bus name */
        public final String name;

        /** connection state */
        public final String state;

        /** names of the channels joined */
        public final String[] channels;

        /**
         * Constructor.
         * 
         * @param name name
         * @param state state
         * @param channels channel names
         */
        public Bus(final String name, final String state, final String[] channels) {
            this.name = name;
            this.state = state;
            this.channels = channels;
        }
    }

    /** app name */
    public final String name;

    /** true when the app came up, false when it went down */
    public final boolean up;

    /** app state (a name of deploy.App.State) */
    public final String state;

    /** commands the app serves */
    public final SrvMonCommandDescription[] commands;

    /** names of the app's clients */
    public final String[] clients;

    /** ids of the app's flows */
    public final int[] flows;

    /** the app's bus connections */
    public final Bus[] buses;

    /**
     * Constructor.
     * 
     * @param name app name
     * @param up whether it came up
     * @param state state
     * @param commands commands
     * @param clients client names
     * @param flows flow ids
     * @param buses bus connections
     */
    public SrvMonAppMessage(final String name, final boolean up, final String state, final SrvMonCommandDescription[] commands, final String[] clients, final int[] flows, final Bus[] buses) {
        this.name = name;
        this.up = up;
        this.state = state;
        this.commands = commands;
        this.clients = clients;
        this.flows = flows;
        this.buses = buses;
    }
}
