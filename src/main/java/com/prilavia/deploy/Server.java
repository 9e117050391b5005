package com.prilavia.deploy;

import com.prilavia.discovery.DiscoveryCache;
import com.prilavia.server.admin.AdminRequest;
import com.prilavia.server.admin.AdminSession;
import com.prilavia.server.mon.SrvMonAppMessage;
import com.prilavia.server.mon.SrvMonHeartbeatMessage;
import com.prilavia.server.mon.cnc.SrvMonTraceRecord;
import com.prilavia.trace.Tracer;

import java.io.IOException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

/**
 * A discovered XVM and the admin connection to it. Once discovered it connects, retrying at the
 * model's retry interval, until it is connected, given up, or its advertisement goes.
 */
public final class Server {
    /**
     * Server states.
     */
    public enum State {
        /** advertised, not yet connecting */
        Init,
        /** connecting (retrying at the retry interval) */
        Connect,
        /** given up connecting */
        Inert,
        /** its advertisement went */
        Failed,
        /** connected and handshaken */
        Open,
        /** the xvm closed the connection */
        Closed
    }

    /**
     * Receives a server's events.
     */
    public interface EventHandler {
        /**
         * Called on each state change.
         * 
         * @param state new state
         */
        public void onStateChange(State state);

        /**
         * Called when an app comes up.
         * 
         * @param app app
         */
        public void onAppUp(App app);

        /**
         * Called when an app goes down.
         * 
         * @param app app (in its down state)
         */
        public void onAppDown(App app);

        /**
         * Called for each trace record while a trace watch is on.
         * 
         * @param record record
         */
        public void onTraceRecord(SrvMonTraceRecord record);

        /**
         * Called for each heartbeat.
         * 
         * @param message heartbeat
         */
        public void onHeartbeat(SrvMonHeartbeatMessage message);
    }

    private final Model _model;
    private final Host _host;
    private final DiscoveryCache.Advertisement _advertisement;
    private final LinkedHashMap<String, App> _apps = new LinkedHashMap<String, App>();
    private volatile State _state = State.Init;
    private volatile Exception _lastConnectException;
    private volatile AdminSession _session;
    private volatile EventHandler _eventHandler;
    private volatile boolean _traceWatch;

    Server(final Model model, final Host host, final DiscoveryCache.Advertisement advertisement) {
        _model = model;
        _host = host;
        _advertisement = advertisement;
    }

    /**
     * Gets the xvm name.
     * 
     * @return name
     */
    public final String getName() {
        return _advertisement.getName();
    }

    /**
     * Gets the state.
     * 
     * @return state
     */
    public final State getState() {
        return _state;
    }

    /**
     * Gets why the last connect attempt failed.
     * 
     * @return exception, or null if none failed
     */
    public final Exception getLastConnectException() {
        return _lastConnectException;
    }

    /**
     * Gets the admin session.
     * 
     * @return the session while Open, otherwise null
     */
    public final AdminSession getSession() {
        return _state == State.Open ? _session : null;
    }

    /**
     * Gets the host the xvm runs on.
     * 
     * @return host
     */
    public final Host getHost() {
        return _host;
    }

    /**
     * Gets the apps that are up.
     * 
     * @return a copy of the apps
     */
    public final synchronized Collection<App> getApps() {
        return new ArrayList<App>(_apps.values());
    }

    /**
     * Gets an app that is up.
     * 
     * @param name app name
     * @return app or null
     */
    public final synchronized App getApp(final String name) {
        return _apps.get(name);
    }

    /**
     * Sets the handler of this server's events (null for none).
     * 
     * @param eventHandler handler
     */
    public final void setEventHandler(final EventHandler eventHandler) {
        _eventHandler = eventHandler;
    }

    /**
     * Asks the xvm to send its trace records until {@link #stopTraceWatch()}. The watch also
     * applies to a connection made later.
     * 
     * @exception IOException
     *                if the request cannot be sent
     */
    public final void startTraceWatch() throws IOException {
        _traceWatch = true;
        final AdminSession session = getSession();
        if (session != null) {
            session.send(new AdminRequest(AdminRequest.Type.TraceWatchOn, 0, null, null));
        }
    }

    /**
     * Asks the xvm to stop sending trace records.
     * 
     * @exception IOException
     *                if the request cannot be sent
     */
    public final void stopTraceWatch() throws IOException {
        _traceWatch = false;
        final AdminSession session = getSession();
        if (session != null) {
            session.send(new AdminRequest(AdminRequest.Type.TraceWatchOff, 0, null, null));
        }
    }

    /**
     * Stops the xvm: it stops its apps and exits. Waits for its answer up to the command timeout.
     * 
     * @exception Exception
     *                if not connected or the xvm fails the command
     */
    public final void stop() throws Exception {
        connectedSession().invokeCommandLine(_model.getServerCommandTimeout(), "server", "stop");
    }

    /**
     * Kills the xvm: it exits at once. Does not wait.
     * 
     * @exception Exception
     *                if not connected
     */
    public final void kill() throws Exception {
        connectedSession().invokeCommandLine(-1, "server", "kill");
    }

    private final AdminSession connectedSession() throws Exception {
        final AdminSession session = getSession();
        if (session == null) {
            throw new Exception("xvm '" + getName() + "' is not connected (" + _state + ")");
        }
        return session;
    }

    final Model getModel() {
        return _model;
    }

    final DiscoveryCache.Advertisement getAdvertisement() {
        return _advertisement;
    }

    private final void setState(final State state) {
        transition(null, state);
    }

    /**
     * Moves to a state (when in the expected one, if given) and tells the handler.
     */
    private final boolean transition(final State expected, final State state) {
        synchronized (this) {
            if (_state == state || (expected != null && _state != expected)) {
                return false;
            }
            _state = state;
            if (state != State.Open) {
                _apps.clear();
            }
        }
        _model.getTracer().log("xvm '" + getName() + "' (" + _advertisement.getHost() + ":" + _advertisement.getPort() + ") is " + state, Tracer.Level.VERBOSE);
        final EventHandler handler = _eventHandler;
        if (handler != null) {
            handler.onStateChange(state);
        }
        return true;
    }

    /**
     * Connects in the background, retrying at the model's retry interval while in Connect.
     */
    final void connect() {
        final Thread connector = new Thread(new Runnable() {
            @Override
            public void run() {
                if (!transition(State.Init, State.Connect)) {
                    return;
                }
                while (_state == State.Connect) {
                    try {
                        if (!_model.isDirectAdminTransport()) {
                            throw new IOException("no supported admin transport in '" + _model.getAdminTransports() + "' (supported: direct)");
                        }
                        final AdminSession session = AdminSession.open(getName(), _advertisement.getHost(), _advertisement.getPort(), _model.getServerConnectHandshakeTimeout(), _model.getAppName(), _model.getServerCommandTimeout());
                        _session = session;
                        if (!transition(State.Connect, State.Open)) {
                            session.close();
                            return;
                        }
                        session.start(new AdminSession.Listener() {
                            @Override
                            public void onMessage(final Object message) {
                                dispatch(message);
                            }

                            @Override
                            public void onClose(final AdminSession closed, final Exception cause) {
                                if (_session == closed) {
                                    transition(State.Open, State.Closed);
                                }
                            }
                        });
                        if (_traceWatch) {
                            session.send(new AdminRequest(AdminRequest.Type.TraceWatchOn, 0, null, null));
                        }
                        return;
                    } catch (ProtocolException e) {
                        _lastConnectException = e;
                        transition(State.Connect, State.Inert);
                    } catch (Exception e) {
                        _lastConnectException = e;
                        try {
                            Thread.sleep(_model.getServerConnectRetryInterval());
                        } catch (InterruptedException ie) {
                            return;
                        }
                    }
                }
            }
        }, "X-Server-" + getName() + "-Connect");
        connector.setDaemon(true);
        connector.start();
    }

    /**
     * Ends this server: its advertisement went (Failed) or the model closed (Inert).
     */
    final void end(final State state) {
        setState(state);
        final AdminSession session = _session;
        if (session != null) {
            session.close();
        }
    }

    private final void dispatch(final Object message) {
        final EventHandler handler = _eventHandler;
        if (message instanceof SrvMonAppMessage) {
            final SrvMonAppMessage appMessage = (SrvMonAppMessage) message;
            final App app = new App(this, appMessage);
            synchronized (this) {
                if (appMessage.up) {
                    _apps.put(app.getName(), app);
                } else {
                    _apps.remove(app.getName());
                }
            }
            if (handler != null) {
                if (appMessage.up) {
                    handler.onAppUp(app);
                } else {
                    handler.onAppDown(app);
                }
            }
        } else if (message instanceof SrvMonHeartbeatMessage) {
            if (handler != null) {
                handler.onHeartbeat((SrvMonHeartbeatMessage) message);
            }
        } else if (message instanceof SrvMonTraceRecord) {
            if (handler != null) {
                handler.onTraceRecord((SrvMonTraceRecord) message);
            }
        }
    }
}
