/*
 * STAND-IN: this file stands in for the runtime's XVM server process (the host the controller
 * drives, not part of the controller). It is a small XVM for running the controller on one
 * machine: it reads its apps from its localized config, advertises itself in the discovery
 * folder, serves the admin commands the controller sends, and sends heartbeats, app events and
 * trace records. It is packed into the stand-in runtime distribution by stubs/make-dist.sh.
 */
package standin;

import com.prilavia.config.Config;
import com.prilavia.ddl.DdlXMLParser;
import com.prilavia.ddl.jaxb.Model;
import com.prilavia.ddl.jaxb.XvmConfig;
import com.prilavia.ddl.jaxb.XvmConfigList;
import com.prilavia.discovery.DiscoveryCache;
import com.prilavia.discovery.DiscoveryCacheFactory;
import com.prilavia.server.admin.AdminReply;
import com.prilavia.server.admin.AdminRequest;
import com.prilavia.server.mon.SrvMonAppMessage;
import com.prilavia.server.mon.SrvMonHeartbeatMessage;
import com.prilavia.server.mon.cnc.SrvMonArgumentType;
import com.prilavia.server.mon.cnc.SrvMonCommandDescription;
import com.prilavia.server.mon.cnc.SrvMonTraceRecord;
import com.prilavia.server.mon.util.SrvMonHeartbeatTracer.Apps.EntityType;
import com.prilavia.trace.Tracer.Level;
import com.prilavia.util.UtlText;
import com.prilavia.util.UtlUnit;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The stand-in XVM: <code>java standin.StandInXvm &lt;xvmName&gt;</code>, run in the XVM's run dir
 * (config in <code>conf/config.xml</code> or <code>conf/config.xcs</code>).
 */
public final class StandInXvm {
    /**
     * An app: a store of values under keys, served through three commands.
     */
    final class App {
        final String _name;
        volatile String _state = "Stopped";
        final LinkedHashMap<String, String> _values = new LinkedHashMap<String, String>();
        final LinkedHashMap<String, Long> _invocations = new LinkedHashMap<String, Long>();
        final LinkedHashSet<String> _clients = new LinkedHashSet<String>();
        String _lastKey;
        long _startTime;

        App(final String name) {
            _name = name;
            for (SrvMonCommandDescription command : COMMANDS) {
                _invocations.put(command.getName(), 0L);
            }
        }

        final synchronized SrvMonAppMessage message(final boolean up) {
            return new SrvMonAppMessage(_name, up, _state, COMMANDS, _clients.toArray(new String[0]), new int[0], new SrvMonAppMessage.Bus[0]);
        }

        final synchronized Serializable invoke(final String client, final String line) throws Exception {
            if (!"Started".equals(_state)) {
                throw new Exception("app '" + _name + "' is not started (" + _state + ")");
            }
            final String[] args = UtlText.parseAsArgs(line, false);
            if (args.length == 0) {
                throw new Exception("no command given");
            }
            final SrvMonCommandDescription command = findCommand(args[0]);
            if (command == null) {
                throw new Exception("unknown command '" + args[0] + "' (app '" + _name + "' serves setValue, getValue, getValues)");
            }
            if (args.length - 1 < command.getArguments().size()) {
                throw new Exception("'" + command.getName() + "' takes " + command.getArguments().size() + " argument(s), " + (args.length - 1) + " given");
            }
            _clients.add(client);
            _invocations.put(command.getName(), _invocations.get(command.getName()) + 1);
            switch (command.getName()) {
                case "setValue":
                    _lastKey = args[1];
                    return _values.put(args[1], args[2]);
                case "getValue":
                    return _values.containsKey(args[1]) ? _values.get(args[1]) : "false";
                default:
                    final StringBuilder sb = new StringBuilder();
                    for (Map.Entry<String, String> entry : _values.entrySet()) {
                        if (sb.length() > 0) {
                            sb.append('|');
                        }
                        sb.append(entry.getKey()).append('^').append(entry.getValue());
                    }
                    return sb.toString();
            }
        }

        final synchronized SrvMonHeartbeatMessage.AppStats stats() {
            final SrvMonHeartbeatMessage.AppStats stats = new SrvMonHeartbeatMessage.AppStats();
            stats.name = _name;
            stats.state = _state;
            long served = 0;
            final LinkedHashMap<String, LinkedHashMap<String, Long>> commands = new LinkedHashMap<String, LinkedHashMap<String, Long>>();
            for (Map.Entry<String, Long> entry : _invocations.entrySet()) {
                served += entry.getValue();
                final LinkedHashMap<String, Long> commandStats = new LinkedHashMap<String, Long>();
                commandStats.put("invocations", entry.getValue());
                commands.put(entry.getKey(), commandStats);
            }
            final LinkedHashMap<String, Long> engine = new LinkedHashMap<String, Long>();
            engine.put("commandsServed", served);
            engine.put("uptimeMs", "Started".equals(_state) ? java.lang.System.currentTimeMillis() - _startTime : 0);
            stats.entities.put(EntityType.Engine, new LinkedHashMap<String, LinkedHashMap<String, Long>>(Map.of(_name, engine)));
            stats.entities.put(EntityType.Command, commands);
            final LinkedHashMap<String, Long> store = new LinkedHashMap<String, Long>();
            store.put("entries", (long) _values.size());
            stats.entities.put(EntityType.Store, new LinkedHashMap<String, LinkedHashMap<String, Long>>(Map.of("values", store)));
            stats.userStats.put("values", String.valueOf(_values.size()));
            stats.userStats.put("lastKey", String.valueOf(_lastKey));
            return stats;
        }
    }

    /**
     * One admin client connection.
     */
    final class Client implements Runnable {
        final Socket _socket;
        final ObjectOutputStream _out;
        String _name = "?";
        volatile boolean _traceWatch;
        volatile long _commandsServed;

        Client(final Socket socket) throws IOException {
            _socket = socket;
            _out = new ObjectOutputStream(socket.getOutputStream());
            _out.flush();
        }

        final void send(final Object message) {
            try {
                synchronized (_out) {
                    _out.writeObject(message);
                    _out.flush();
                    _out.reset();
                }
            } catch (IOException e) {
                close();
            }
        }

        final void close() {
            try {
                _socket.close();
            } catch (IOException ignore) {
            }
            if (_clients.remove(this)) {
                trace("admin client '" + _name + "' disconnected", Level.INFO);
            }
        }

        @Override
        public void run() {
            try {
                final ObjectInputStream in = new ObjectInputStream(_socket.getInputStream());
                final AdminRequest handshake = (AdminRequest) in.readObject();
                if (handshake.type != AdminRequest.Type.Handshake) {
                    throw new IOException("expected a handshake, got " + handshake.type);
                }
                _name = handshake.line;
                send(new AdminReply(handshake.id, _xvmName, null));
                _clients.add(this);
                trace("admin client '" + _name + "' connected from " + _socket.getRemoteSocketAddress(), Level.INFO);
                for (App app : _apps.values()) {
                    if ("Started".equals(app._state)) {
                        send(app.message(true));
                    }
                }
                while (true) {
                    final AdminRequest request = (AdminRequest) in.readObject();
                    if (request.type == AdminRequest.Type.TraceWatchOn || request.type == AdminRequest.Type.TraceWatchOff) {
                        _traceWatch = request.type == AdminRequest.Type.TraceWatchOn;
                        continue;
                    }
                    _commandsServed++;
                    Serializable result = null;
                    String error = null;
                    try {
                        trace("'" + request.line + "' for " + request.target + " from '" + _name + "'", Level.VERBOSE);
                        result = "server".equals(request.target) ? serverCommand(request.line) : app(request.target).invoke(_name, request.line);
                    } catch (Exception e) {
                        error = e.getMessage() != null ? e.getMessage() : e.toString();
                        trace("'" + request.line + "' for " + request.target + " failed: " + error, Level.WARNING);
                    }
                    if (request.id != 0) {
                        send(new AdminReply(request.id, result, error));
                    }
                    if (_exiting) {
                        exit();
                    }
                }
            } catch (Exception e) {
                close();
            }
        }
    }

    /** the commands every app serves */
    static final SrvMonCommandDescription[] COMMANDS = new SrvMonCommandDescription[] {
        new SrvMonCommandDescription("setValue", new String[] { "set", "put" }, "Stores a value under a key; returns the value it replaced, if any.")
            .addArgument(new SrvMonCommandDescription.Argument("key", SrvMonArgumentType.STRING, true, "the key"))
            .addArgument(new SrvMonCommandDescription.Argument("value", SrvMonArgumentType.STRING, true, "the value")),
        new SrvMonCommandDescription("getValue", new String[] { "get" }, "Returns the value stored under a key, or false when none is.")
            .addArgument(new SrvMonCommandDescription.Argument("key", SrvMonArgumentType.STRING, true, "the key")),
        new SrvMonCommandDescription("getValues", new String[] { "collect" }, "Returns all stored values as key^value records separated by '|'.")
    };

    static SrvMonCommandDescription findCommand(final String name) {
        for (SrvMonCommandDescription command : COMMANDS) {
            if (command.getName().equalsIgnoreCase(name)) {
                return command;
            }
            for (String alias : command.getAliasesEmptyIfNull()) {
                if (alias.equalsIgnoreCase(name)) {
                    return command;
                }
            }
        }
        return null;
    }

    private final String _xvmName;
    private final long _pid = ProcessHandle.current().pid();
    private final LinkedHashMap<String, App> _apps = new LinkedHashMap<String, App>();
    private final CopyOnWriteArrayList<Client> _clients = new CopyOnWriteArrayList<Client>();
    private final PrintWriter _log;
    private final SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyyMMdd-HH:mm:ss:SSS");
    private String _host;
    private DiscoveryCache _discovery;
    private volatile boolean _exiting;

    private StandInXvm(final String name) throws IOException {
        _xvmName = name;
        final File logDir = new File(Config.getValue("XVMLOGDIR", "logs"));
        logDir.mkdirs();
        _log = new PrintWriter(new FileWriter(new File(logDir, name + ".log"), true), true);
    }

    final void trace(final String message, final Level level) {
        final String line;
        synchronized (_dateFormat) {
            line = "<" + Thread.currentThread().getId() + "," + _pid + "> " + _dateFormat.format(new Date()) + " (" + level + ")..." + message;
        }
        _log.println(line);
        java.lang.System.out.println(line);
        SrvMonTraceRecord record = null;
        for (Client client : _clients) {
            if (client._traceWatch) {
                if (record == null) {
                    record = new SrvMonTraceRecord(Thread.currentThread().getId(), _pid, _host, java.lang.System.currentTimeMillis(), level, message);
                }
                client.send(record);
            }
        }
    }

    private final App app(final String name) throws Exception {
        final App app = _apps.get(name);
        if (app == null) {
            throw new Exception("xvm '" + _xvmName + "' has no app '" + name + "'");
        }
        return app;
    }

    private final Serializable serverCommand(final String line) throws Exception {
        final String[] args = UtlText.parseAsArgs(line, false);
        final String command = args.length > 0 ? args[0] : "";
        if (command.equals("app_list")) {
            return String.join(",", _apps.keySet());
        } else if (command.equals("stop")) {
            trace("stopping", Level.INFO);
            for (App app : _apps.values()) {
                stopApp(app);
            }
            _exiting = true;
            return "stopping";
        } else if (command.equals("kill")) {
            trace("killed", Level.INFO);
            _discovery.withdraw(_xvmName);
            Runtime.getRuntime().halt(0);
        }
        if (args.length < 2 || !(command.equals("app_ping") || command.equals("app_start") || command.equals("app_stop"))) {
            throw new Exception("unknown xvm command '" + line + "' (the xvm serves app_ping <app>, app_list, app_start <app> <nowait>, app_stop <app>, stop, kill)");
        }
        final App app = app(args[1]);
        if (command.equals("app_ping")) {
            if (!"Started".equals(app._state)) {
                throw new Exception("app '" + app._name + "' is not started (" + app._state + ")");
            }
            return app._state;
        } else if (command.equals("app_stop")) {
            stopApp(app);
            return app._state;
        } else if (args.length > 2 && Boolean.parseBoolean(args[2])) {
            new Thread(() -> startApp(app), "X-StartApp-" + app._name).start();
            return null;
        }
        startApp(app);
        return app._state;
    }

    private final void startApp(final App app) {
        synchronized (app) {
            if ("Started".equals(app._state)) {
                return;
            }
            app._state = "Started";
            app._startTime = java.lang.System.currentTimeMillis();
        }
        trace("app '" + app._name + "' started", Level.INFO);
        for (Client client : _clients) {
            client.send(app.message(true));
        }
    }

    private final void stopApp(final App app) {
        synchronized (app) {
            if (!"Started".equals(app._state)) {
                return;
            }
            app._state = "Stopped";
        }
        trace("app '" + app._name + "' stopped", Level.INFO);
        for (Client client : _clients) {
            client.send(app.message(false));
        }
    }

    private final void exit() {
        for (Client client : _clients) {
            client.close();
        }
        java.lang.System.exit(0);
    }

    private final SrvMonHeartbeatMessage heartbeat() {
        final SrvMonHeartbeatMessage message = new SrvMonHeartbeatMessage();
        message.xvmName = _xvmName;
        message.pid = _pid;
        message.timestamp = java.lang.System.currentTimeMillis();
        final MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        final MemoryUsage nonHeap = ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage();
        final ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        message.sys.uptime = ManagementFactory.getRuntimeMXBean().getUptime();
        message.sys.cpus = Runtime.getRuntime().availableProcessors();
        message.sys.loadAverage = ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage();
        message.sys.heapUsed = heap.getUsed();
        message.sys.heapCommitted = heap.getCommitted();
        message.sys.heapMax = heap.getMax();
        message.sys.nonHeapUsed = nonHeap.getUsed();
        message.sys.nonHeapCommitted = nonHeap.getCommitted();
        message.sys.threads = threads.getThreadCount();
        message.sys.peakThreads = threads.getPeakThreadCount();
        message.sys.daemonThreads = threads.getDaemonThreadCount();
        for (ThreadInfo info : threads.getThreadInfo(threads.getAllThreadIds())) {
            if (info != null) {
                final SrvMonHeartbeatMessage.ThreadStats stats = new SrvMonHeartbeatMessage.ThreadStats();
                stats.id = info.getThreadId();
                stats.name = info.getThreadName();
                stats.state = info.getThreadState().toString();
                stats.cpuTime = threads.isThreadCpuTimeSupported() ? threads.getThreadCpuTime(info.getThreadId()) : -1;
                message.threads.add(stats);
            }
        }
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            final SrvMonHeartbeatMessage.PoolStats stats = new SrvMonHeartbeatMessage.PoolStats();
            stats.name = pool.getName();
            stats.type = pool.getType().toString();
            stats.used = pool.getUsage().getUsed();
            stats.committed = pool.getUsage().getCommitted();
            stats.max = pool.getUsage().getMax();
            message.pools.add(stats);
        }
        for (Client client : _clients) {
            final SrvMonHeartbeatMessage.AdminClientStats stats = new SrvMonHeartbeatMessage.AdminClientStats();
            stats.name = client._name;
            stats.address = String.valueOf(client._socket.getRemoteSocketAddress());
            stats.commandsServed = client._commandsServed;
            message.adminClients.add(stats);
        }
        for (App app : _apps.values()) {
            message.apps.add(app.stats());
        }
        return message;
    }

    /**
     * Reads the xvm's config: its apps, admin host and discovery descriptor.
     */
    private final String configure() throws Exception {
        final Model model;
        final File ddl = new File("conf", "config.xml");
        if (ddl.exists()) {
            model = DdlXMLParser.parse(ddl, (key, def) -> Config.getValue(key, def));
        } else {
            final Properties props = new Properties();
            final InputStream in = new FileInputStream(new File("conf", "config.xcs"));
            try {
                props.load(in);
            } finally {
                in.close();
            }
            model = DdlXMLParser.fromDdlProperties(props, null, false);
        }
        XvmConfigList.Xvm xvm = null;
        if (model.getXvms() != null) {
            for (XvmConfigList.Xvm candidate : model.getXvms().getXvm()) {
                if (_xvmName.equals(candidate.getName())) {
                    xvm = candidate;
                }
            }
        }
        if (xvm == null) {
            throw new Exception("xvm '" + _xvmName + "' not found in its config");
        }
        if (xvm.getApps() != null) {
            for (XvmConfig.Apps.App app : xvm.getApps().getApp()) {
                _apps.put(app.getName(), new App(app.getName()));
            }
        }
        // "." is the controller's name for the local host
        final String host = xvm.getProvisioning() != null ? xvm.getProvisioning().getHost() : null;
        _host = host != null && !host.equals(".") ? host : "localhost";
        final Properties env = new Properties();
        if (model.getEnv() != null) {
            env.putAll(DdlXMLParser.unmarshalProperties(model.getEnv()));
        }
        if (xvm.getEnv() != null) {
            env.putAll(DdlXMLParser.unmarshalProperties(xvm.getEnv()));
        }
        String descriptor = Config.getValue("nv.discovery.descriptor", env.getProperty("nv.discovery.descriptor", xvm.getDiscoveryDescriptor()));
        if (descriptor == null && xvm.getDiscovery() != null && xvm.getDiscovery().getProvider() != null) {
            descriptor = xvm.getDiscovery().getProvider() + "://" + xvm.getDiscovery().getAddress();
            if (xvm.getDiscovery().getProperties() != null) {
                for (Map.Entry<Object, Object> entry : DdlXMLParser.unmarshalProperties(xvm.getDiscovery().getProperties()).entrySet()) {
                    descriptor += "&" + entry.getKey() + "=" + entry.getValue();
                }
            }
        }
        return descriptor;
    }

    private final void run() throws Exception {
        final String descriptor = configure();
        _discovery = DiscoveryCacheFactory.createCache(descriptor);
        final ServerSocket serverSocket = new ServerSocket(0, 50, InetAddress.getByName(_host));
        trace("xvm '" + _xvmName + "' (pid " + _pid + ") serving admin on " + _host + ":" + serverSocket.getLocalPort() + ", apps " + _apps.keySet() + ", discovery " + _discovery.getFolder(), Level.INFO);
        for (App app : _apps.values()) {
            startApp(app);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> _discovery.withdraw(_xvmName)));
        _discovery.advertise(new DiscoveryCache.Advertisement(_xvmName, _host, serverSocket.getLocalPort(), _pid));
        final long interval = (long) UtlUnit.parseDuration(Config.getValue("nv.xvm.heartbeatinterval", "1s"), TimeUnit.SECONDS, TimeUnit.MILLISECONDS);
        final Thread heartbeats = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                    return;
                }
                final SrvMonHeartbeatMessage message = heartbeat();
                for (Client client : _clients) {
                    client.send(message);
                }
            }
        }, "X-Heartbeats");
        heartbeats.setDaemon(true);
        heartbeats.start();
        while (true) {
            final Socket socket = serverSocket.accept();
            final Client client = new Client(socket);
            new Thread(client, "X-AdminClient-" + socket.getRemoteSocketAddress()).start();
        }
    }

    /**
     * Runs an xvm.
     * 
     * @param args the xvm name (else nv.ddl.targetxvm)
     * @exception Exception on error
     */
    public static void main(final String[] args) throws Exception {
        final String name = args.length > 0 ? args[0] : Config.getValue("nv.ddl.targetxvm", null);
        if (name == null) {
            java.lang.System.err.println("usage: StandInXvm <xvmName>");
            java.lang.System.exit(2);
        }
        new StandInXvm(name).run();
    }
}
