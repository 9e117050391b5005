package com.prilavia.deploy;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

/**
 * A host and the XVMs discovered on it, by name.
 */
public final class Host {
    /**
     * Receives server events of a host.
     */
    public interface EventHandler {
        /**
         * Called when an XVM is discovered on the host.
         * 
         * @param server server
         */
        public void onServerUp(Server server);

        /**
         * Called when an XVM's advertisement goes (or is replaced).
         * 
         * @param server server
         */
        public void onServerDown(Server server);
    }

    private final InetAddress _address;
    private final LinkedHashMap<String, Server> _servers = new LinkedHashMap<String, Server>();
    private volatile EventHandler _eventHandler;

    Host(final InetAddress address) {
        _address = address;
    }

    /**
     * Gets the host's address.
     * 
     * @return address
     */
    public final InetAddress getAddress() {
        return _address;
    }

    /**
     * Gets the XVMs on the host.
     * 
     * @return a copy of the servers
     */
    public final synchronized Collection<Server> getServers() {
        return new ArrayList<Server>(_servers.values());
    }

    /**
     * Sets the handler of server events (null for none).
     * 
     * @param eventHandler handler
     */
    public final void setEventHandler(final EventHandler eventHandler) {
        _eventHandler = eventHandler;
    }

    final void addServer(final Server server) {
        synchronized (this) {
            _servers.put(server.getName(), server);
        }
        final EventHandler handler = _eventHandler;
        if (handler != null) {
            handler.onServerUp(server);
        }
    }

    final void removeServer(final Server server) {
        synchronized (this) {
            if (_servers.get(server.getName()) != server) {
                return;
            }
            _servers.remove(server.getName());
        }
        final EventHandler handler = _eventHandler;
        if (handler != null) {
            handler.onServerDown(server);
        }
    }
}
