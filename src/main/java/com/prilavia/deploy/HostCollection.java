package com.prilavia.deploy;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

/**
 * The hosts on which XVMs have been discovered, by address.
 */
public final class HostCollection {
    /**
     * Receives host events.
     */
    public interface EventHandler {
        /**
         * Called when an XVM is first discovered on a host.
         * 
         * @param host host
         */
        public void onHostUp(Host host);
    }

    private final LinkedHashMap<InetAddress, Host> _hosts = new LinkedHashMap<InetAddress, Host>();
    private volatile EventHandler _eventHandler;

    HostCollection() {
    }

    /**
     * Gets the hosts.
     * 
     * @return a copy of the hosts
     */
    public final synchronized Collection<Host> getHosts() {
        return new ArrayList<Host>(_hosts.values());
    }

    /**
     * Sets the handler of host events (null for none).
     * 
     * @param eventHandler handler
     */
    public final void setEventHandler(final EventHandler eventHandler) {
        _eventHandler = eventHandler;
    }

    /**
     * Gets the host of an address, adding it (and announcing it) if new.
     */
    final Host getOrAdd(final InetAddress address) {
        Host host;
        synchronized (this) {
            host = _hosts.get(address);
            if (host != null) {
                return host;
            }
            host = new Host(address);
            _hosts.put(address, host);
        }
        final EventHandler handler = _eventHandler;
        if (handler != null) {
            handler.onHostUp(host);
        }
        return host;
    }
}
