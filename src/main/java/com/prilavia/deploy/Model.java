package com.prilavia.deploy;

import com.prilavia.discovery.DiscoveryCache;
import com.prilavia.discovery.DiscoveryCacheFactory;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlProps;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * The running XVMs as discovery shows them. Once open it reads the discovery folder at the
 * server connect retry interval, keeping the host collection and each host's servers current,
 * and each discovered server connects to its XVM's admin port.
 */
public final class Model {
    private final String _appName;
    private final DiscoveryCache _discoveryCache;
    private final Tracer _tracer;
    private final HostCollection _hostCollection = new HostCollection();
    private final HashMap<String, Server> _servers = new HashMap<String, Server>();
    private volatile String _adminTransports = "direct";
    private volatile int _serverCommandTimeout = 30000;
    private volatile int _serverConnectHandshakeTimeout = 15000;
    private volatile int _serverConnectRetryInterval = 1000;
    private volatile Thread _poller;

    /**
     * Constructor.
     * 
     * @param appName name this client gives XVMs when it connects
     * @param discoveryDescriptor discovery descriptor (null for the default)
     * @param tracer tracer
     */
    public Model(final String appName, final String discoveryDescriptor, final Tracer tracer) {
        _appName = appName;
        _discoveryCache = DiscoveryCacheFactory.createCache(discoveryDescriptor);
        _tracer = tracer;
    }

    /**
     * Sets the properties of admin connections: <code>nv.server.admin.transports</code> (comma
     * separated, default <code>direct</code>) names the transports the client may use; this
     * client connects directly (TCP) and so needs <code>direct</code> among them.
     * 
     * @param props properties
     */
    public final void setServerConnectionProperties(final Properties props) {
        _adminTransports = UtlProps.getValue(props, "nv.server.admin.transports", "direct");
    }

    /**
     * Sets how long commands wait for their result.
     * 
     * @param timeout ms
     */
    public final void setServerCommandTimeout(final int timeout) {
        _serverCommandTimeout = timeout;
    }

    /**
     * Sets how long a connect and handshake may take.
     * 
     * @param timeout ms
     */
    public final void setServerConnectHandshakeTimeout(final int timeout) {
        _serverConnectHandshakeTimeout = timeout;
    }

    /**
     * Sets the interval of connect retries and of discovery reads.
     * 
     * @param interval ms
     */
    public final void setServerConnectRetryInterval(final int interval) {
        _serverConnectRetryInterval = interval;
    }

    /**
     * Reads discovery once and then keeps reading it in the background.
     * 
     * @exception Exception
     *                on error
     */
    public final void open() throws Exception {
        if (_poller != null) {
            return;
        }
        _tracer.log("Discovery folder=" + _discoveryCache.getFolder(), Tracer.Level.VERBOSE);
        refresh();
        final Thread poller = new Thread(new Runnable() {
            @Override
            public void run() {
                while (_poller == Thread.currentThread()) {
                    try {
                        Thread.sleep(_serverConnectRetryInterval);
                    } catch (InterruptedException e) {
                        return;
                    }
                    refresh();
                }
            }
        }, "X-Model-Discovery");
        poller.setDaemon(true);
        _poller = poller;
        poller.start();
    }

    /**
     * Stops discovery and closes all admin connections.
     */
    public final void close() {
        final Thread poller = _poller;
        _poller = null;
        if (poller != null) {
            poller.interrupt();
        }
        final Server[] servers;
        synchronized (this) {
            servers = _servers.values().toArray(new Server[0]);
        }
        for (Server server : servers) {
            server.end(Server.State.Inert);
        }
    }

    /**
     * Gets a discovered server by name.
     * 
     * @param name xvm name
     * @return server or null
     */
    public final synchronized Server getServer(final String name) {
        return _servers.get(name);
    }

    /**
     * Gets the hosts.
     * 
     * @return host collection
     */
    public final HostCollection getHostCollection() {
        return _hostCollection;
    }

    /**
     * Brings the servers in line with the advertisements: new ones come up, those whose
     * advertisement went or changed go down (Failed), a changed one comes up anew.
     */
    private final synchronized void refresh() {
        final Set<String> advertised = new HashSet<String>();
        for (DiscoveryCache.Advertisement advertisement : _discoveryCache.read()) {
            advertised.add(advertisement.getName());
            final Server existing = _servers.get(advertisement.getName());
            if (existing != null && existing.getAdvertisement().sameAs(advertisement)) {
                continue;
            }
            final InetAddress address;
            try {
                address = InetAddress.getByName(advertisement.getHost());
            } catch (UnknownHostException e) {
                _tracer.log("xvm advertisement " + advertisement + " names an unknown host", Tracer.Level.WARNING);
                continue;
            }
            if (existing != null) {
                remove(existing);
            }
            final Host host = _hostCollection.getOrAdd(address);
            final Server server = new Server(this, host, advertisement);
            _servers.put(advertisement.getName(), server);
            _tracer.log("xvm " + advertisement + " discovered", Tracer.Level.VERBOSE);
            host.addServer(server);
            server.connect();
        }
        for (Server server : _servers.values().toArray(new Server[0])) {
            if (!advertised.contains(server.getName())) {
                remove(server);
            }
        }
    }

    private final void remove(final Server server) {
        _servers.remove(server.getName());
        server.end(Server.State.Failed);
        server.getHost().removeServer(server);
    }

    final String getAppName() {
        return _appName;
    }

    final Tracer getTracer() {
        return _tracer;
    }

    final String getAdminTransports() {
        return _adminTransports;
    }

    final boolean isDirectAdminTransport() {
        return Arrays.asList(_adminTransports.trim().toLowerCase().split("\\s*,\\s*")).contains("direct");
    }

    final int getServerCommandTimeout() {
        return _serverCommandTimeout;
    }

    final int getServerConnectHandshakeTimeout() {
        return _serverConnectHandshakeTimeout;
    }

    final int getServerConnectRetryInterval() {
        return _serverConnectRetryInterval;
    }
}
