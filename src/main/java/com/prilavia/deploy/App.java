package com.prilavia.deploy;

import com.prilavia.server.admin.AdminSession;
import com.prilavia.server.mon.SrvMonAppMessage;
import com.prilavia.server.mon.cnc.ISrvMonCommandDescription;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An app running in a discovered XVM, as the XVM last reported it.
 */
public final class App {
    /**
     * App states.
     */
    public enum State {
        /** configured for the xvm but not reported by it */
        Unloaded,
        /** up and serving */
        Started,
        /** stopped */
        Stopped
    }

    private final Server _server;
    private final String _name;
    private final State _state;
    private final ISrvMonCommandDescription[] _commands;
    private final List<AppClient> _clients = new ArrayList<AppClient>();
    private final List<AppFlow> _flows = new ArrayList<AppFlow>();
    private final List<AppBus> _buses = new ArrayList<AppBus>();

    App(final Server server, final SrvMonAppMessage message) {
        _server = server;
        _name = message.name;
        _state = State.valueOf(message.state);
        _commands = message.commands != null ? message.commands : new ISrvMonCommandDescription[0];
        if (message.clients != null) {
            for (String client : message.clients) {
                _clients.add(new AppClient(client));
            }
        }
        if (message.flows != null) {
            for (int flow : message.flows) {
                _flows.add(new AppFlow(flow));
            }
        }
        if (message.buses != null) {
            for (SrvMonAppMessage.Bus bus : message.buses) {
                _buses.add(new AppBus(bus.name, bus.state, bus.channels));
            }
        }
    }

    /**
     * Gets the app name.
     * 
     * @return name
     */
    public final String getName() {
        return _name;
    }

    /**
     * Gets the app state.
     * 
     * @return state
     */
    public final State getState() {
        return _state;
    }

    /**
     * Gets the app's clients.
     * 
     * @return clients
     */
    public final Collection<AppClient> getClients() {
        return _clients;
    }

    /**
     * Gets the app's flows.
     * 
     * @return flows
     */
    public final Collection<AppFlow> getFlows() {
        return _flows;
    }

    /**
     * Gets the app's bus connections.
     * 
     * @return buses
     */
    public final Collection<AppBus> getBuses() {
        return _buses;
    }

    /**
     * Gets the commands the app serves.
     * 
     * @return command descriptions
     */
    public final ISrvMonCommandDescription[] getCommands() {
        return _commands;
    }

    /**
     * Invokes a command line on the app, waiting up to the model's command timeout.
     * 
     * @param commandLine command and its arguments
     * @return the command's result
     * @exception Exception
     *                on error, or {@link com.prilavia.server.admin.EAdminOpTimeoutException} on
     *                timeout
     */
    public final Object invokeCommand(final String commandLine) throws Exception {
        final AdminSession session = _server.getSession();
        if (session == null) {
            throw new Exception("xvm '" + _server.getName() + "' is not connected (" + _server.getState() + ")");
        }
        return session.invokeCommandLine(_server.getModel().getServerCommandTimeout(), _name, commandLine);
    }
}
