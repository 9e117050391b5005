/*
 * Drives a Model against live XVM processes started by StandInXvmProcess and against bare
 * discovery advertisements. It checks the events the model raises, app and server commands,
 * heartbeat printing, trace watches, command timeouts and connection failures. open builds the
 * Model on a file discovery descriptor in the temp dir, chains handlers from host collection to
 * host to server that append to the three lists, and then opens the model. Each test polls those
 * lists and the model with await, and close shuts the model after every test.
 */
package com.prilavia.deploy;

import static com.prilavia.deploy.StandInXvmProcess.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prilavia.discovery.DiscoveryCache;
import com.prilavia.discovery.DiscoveryCacheFactory;
import com.prilavia.server.admin.EAdminOpTimeoutException;
import com.prilavia.server.mon.SrvMonHeartbeatMessage;
import com.prilavia.server.mon.cnc.ISrvMonCommandDescription;
import com.prilavia.server.mon.cnc.SrvMonTraceRecord;
import com.prilavia.server.mon.util.SrvMonHeartbeatTracer;
import com.prilavia.server.mon.util.SrvMonUtil;
import com.prilavia.trace.Tracer;

import java.io.File;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModelTest {
    @TempDir
    File dir;

    /**
     * Set by open and closed after each test; it stays null when a test fails before reaching
     * open.
     */
    private Model model;

    /** Records every event of the model, its hosts and its servers as text. */
    final List<String> events = new CopyOnWriteArrayList<String>();
    /**
     * Heartbeat messages and trace records the server handler receives; CopyOnWriteArrayList lets
     * the test thread read and iterate these lists while handlers append to them.
     */
    final List<SrvMonHeartbeatMessage> heartbeats = new CopyOnWriteArrayList<SrvMonHeartbeatMessage>();
    final List<SrvMonTraceRecord> records = new CopyOnWriteArrayList<SrvMonTraceRecord>();

    private String discovery() {
        return "file://" + new File(dir, "discovery").getAbsolutePath();
    }

    /**
     * Handlers are set before model.open so that a server already advertised, as in the ghost
     * test, still raises hostUp and serverUp. A host gets its handler as it comes up and a server
     * as it is reported up, so a server's state and app events always follow its serverUp.
     */
    private Model open(final int commandTimeout) throws Exception {
        model = new Model("model-test", discovery(), Tracer.get("nv.controller"));
        // commandTimeout bounds how long a command waits for its reply; the timeout test passes
        // 500 so that a frozen process fails fast.
        model.setServerCommandTimeout(commandTimeout);
        model.setServerConnectRetryInterval(200);
        model.setServerConnectHandshakeTimeout(2000);
        model.getHostCollection().setEventHandler(host -> {
            events.add("hostUp");
            host.setEventHandler(new Host.EventHandler() {
                public void onServerUp(Server server) {
                    events.add("serverUp " + server.getName());
                    server.setEventHandler(new Server.EventHandler() {
                        public void onStateChange(Server.State state) {
                            events.add(server.getName() + " " + state);
                        }

                        public void onAppUp(App app) {
                            events.add("appUp " + app.getName() + " " + app.getState());
                        }

                        public void onAppDown(App app) {
                            events.add("appDown " + app.getName() + " " + app.getState());
                        }

                        public void onTraceRecord(SrvMonTraceRecord record) {
                            records.add(record);
                        }

                        public void onHeartbeat(SrvMonHeartbeatMessage message) {
                            heartbeats.add(message);
                        }
                    });
                }

                public void onServerDown(Server server) {
                    events.add("serverDown " + server.getName());
                }
            });
        });
        model.open();
        return model;
    }

    @AfterEach
    void close() {
        if (model != null) {
            model.close();
        }
    }

    @Test
    void discoversAnXvmServesItsCommandsAndSeesItGo() throws Exception {
        open(10000);
        try (StandInXvmProcess xvm = StandInXvmProcess.start(dir, "x1", discovery(), "a1", "a2")) {
            // Waiting for the second app's appUp gives the connection time to reach Open and both
            // apps time to start before anything is checked.
            assertTrue(await(() -> events.contains("appUp a2 Started")), events.toString());
            final Server server = model.getServer("x1");
            assertEquals(Server.State.Open, server.getState());
            assertTrue(events.containsAll(List.of("hostUp", "serverUp x1", "x1 Connect", "x1 Open", "appUp a1 Started")), events.toString());
            assertTrue(model.getHostCollection().getHosts().iterator().next().getServers().contains(server));

            // app commands: stored values come back, in collect's form too; errors carry the xvm's message
            final App app = server.getApp("a1");
            // The app exposes three commands, which the calls below reach under several names and
            // aliases.
            assertEquals(3, app.getCommands().length);
            // setValue returns the key's previous value: null for a new key, then hello world when
            // set overwrites it. The quotes keep the two words as one argument.
            assertNull(app.invokeCommand("setValue k1 \"hello world\""));
            assertEquals("hello world", app.invokeCommand("set k1 v1"));
            app.invokeCommand("put k2 v2");
            assertEquals("v1", app.invokeCommand("getValue k1"));
            // A missing key reads back as the string false, not as null.
            assertEquals("false", app.invokeCommand("get nokey"));
            // collect joins entries as key^value with | between them, and an app with an empty
            // store gives an empty string.
            assertEquals("k1^v1|k2^v2", app.invokeCommand("collect"));
            assertEquals("", server.getApp("a2").invokeCommand("getValues"));
            Exception e = assertThrows(Exception.class, () -> app.invokeCommand("frobnicate"));
            assertTrue(e.getMessage().contains("unknown command 'frobnicate'"), e.getMessage());

            final StringBuilder usage = new StringBuilder();
            for (ISrvMonCommandDescription command : app.getCommands()) {
                // Appends each command's usage line, its aliases and one line per argument giving
                // its type, whether it is required and its description.
                SrvMonUtil.printCommmandUsage(command, usage);
            }
            assertTrue(usage.toString().contains("Usage: setValue <key> <value>\nAliases: set, put\n"), usage.toString());
            assertTrue(usage.toString().contains("...key (STRING, required): the key"), usage.toString());

            // xvm commands and the app events they cause
            assertEquals("a1,a2", server.getSession().invokeCommandLine(5000, "server", "app_list"));
            // Stopping a2 fires appDown and removes the app from the server, so pinging it fails
            // until app_start brings it back.
            server.getSession().invokeCommand("server", "app_stop", new Object[] { "a2" });
            assertTrue(await(() -> events.contains("appDown a2 Stopped")), events.toString());
            assertNull(server.getApp("a2"));
            e = assertThrows(Exception.class, () -> server.getSession().invokeCommand("server", "app_ping", new Object[] { "a2" }));
            assertTrue(e.getMessage().contains("not started"), e.getMessage());
            server.getSession().invokeCommandLine(5000, "server", "app_start a2 false");
            assertNotNull(server.getApp("a2"));
            assertEquals("Started", server.getSession().invokeCommand("server", "app_ping", new Object[] { "a2" }));

            // stop: the connection closes, then the advertisement goes
            server.stop();
            assertTrue(await(() -> events.contains("serverDown x1")), events.toString());
            assertTrue(events.indexOf("x1 Closed") < events.indexOf("x1 Failed"), events.toString());
            assertNull(model.getServer("x1"));
            // The xvm exits with 0 after stop.
            assertEquals(0, xvm.process.waitFor());
        }
    }

    @Test
    void heartbeatsPrintByFlagAndTraceRecordsFlowDuringAWatch() throws Exception {
        open(10000);
        try (StandInXvmProcess xvm = StandInXvmProcess.start(dir, "x2", discovery(), "a1")) {
            assertTrue(await(() -> model.getServer("x2") != null && model.getServer("x2").getApp("a1") != null));
            final Server server = model.getServer("x2");
            // One setValue before the heartbeat gives the app and user stats below one invocation,
            // one entry and a last key.
            server.getApp("a1").invokeCommand("setValue k v");
            // Clearing and then awaiting a new heartbeat ensures the one checked was sent after
            // the setValue (the xvm beats every 300ms).
            heartbeats.clear();
            assertTrue(await(() -> heartbeats.size() > 0));
            final SrvMonHeartbeatMessage message = heartbeats.get(0);

            final SrvMonHeartbeatTracer tracer = new SrvMonHeartbeatTracer();
            // By default only system stats print. Each later block turns one flag on and the
            // previous one off, so each assertion sees a single section alone.
            assertTrue(print(tracer, message, null, null).matches("(?s).*System:\n.*heap used=.*threads=\\d+.*"));
            assertFalse(print(tracer, message, null, null).contains("Threads:"));
            tracer.setTraceSysStats(false);
            tracer.setTraceThreadStats(true);
            assertTrue(print(tracer, message, null, null).contains("'X-Heartbeats' (id"));
            tracer.setTraceThreadStats(false);
            tracer.setTracePoolStats(true);
            assertTrue(print(tracer, message, null, null).contains("Pools:\n..."));
            tracer.setTracePoolStats(false);
            tracer.setTraceAdminClientStats(true);
            // The admin client line carries the Model's name, model-test, with a count of the
            // commands it has served.
            assertTrue(print(tracer, message, null, null).matches("(?s)\\[XVM 'x2'.*Admin Clients:\n...'model-test' \\(.*\\) commandsServed=\\d+\n"));
            tracer.setTraceAdminClientStats(false);
            tracer.setTraceAppStats(true);
            // Filtering by entity type Command and the name setValue prints only that command, so
            // neither getValue nor the store appears.
            final String commands = print(tracer, message, SrvMonHeartbeatTracer.Apps.EntityType.Command, "setValue");
            assertTrue(commands.contains("......Command 'setValue': invocations=1\n") && !commands.contains("getValue") && !commands.contains("Store"), commands);
            // Unfiltered app stats also list the values store with the one entry setValue made.
            assertTrue(print(tracer, message, null, null).contains("......Store 'values': entries=1\n"));
            tracer.setTraceAppStats(false);
            tracer.setTraceUserStats(true);
            assertTrue(print(tracer, message, null, null).endsWith("User Stats:\n...'a1': values=1 lastKey=k\n"));

            server.getApp("a1").invokeCommand("getValue before-watch");
            // Only traces made after startTraceWatch arrive as records: the before-watch call must
            // be absent, and the during-watch call present with the xvm's process id and VERBOSE
            // level.
            server.startTraceWatch();
            server.getApp("a1").invokeCommand("getValue during-watch");
            assertTrue(await(() -> records.stream().anyMatch(r -> r.getTrace().contains("during-watch"))), records.toString());
            final SrvMonTraceRecord record = records.stream().filter(r -> r.getTrace().contains("during-watch")).findFirst().get();
            assertEquals(xvm.process.pid(), record.getProcessId());
            assertEquals(Tracer.Level.VERBOSE, record.getLevel());
            assertFalse(records.stream().anyMatch(r -> r.getTrace().contains("before-watch")));
            server.stopTraceWatch();
        }
    }

    /**
     * Prints the stats of app a1 from one heartbeat; passing null for type and entity prints the
     * app section unfiltered, as the calls above show.
     */
    private static String print(SrvMonHeartbeatTracer tracer, SrvMonHeartbeatMessage message, SrvMonHeartbeatTracer.Apps.EntityType type, String entity) {
        final StringBuilder sb = new StringBuilder();
        tracer.printStats(message, "a1", type, entity, sb);
        return sb.toString();
    }

    @Test
    void commandTimeoutAndKill() throws Exception {
        open(500);
        try (StandInXvmProcess xvm = StandInXvmProcess.start(dir, "x3", discovery(), "a1")) {
            assertTrue(await(() -> model.getServer("x3") != null && model.getServer("x3").getApp("a1") != null));
            final Server server = model.getServer("x3");
            // STOP freezes every thread of the xvm, and signal waits until all are stopped, so the
            // command gets no reply within 500 and times out; after CONT the same server answers
            // again.
            xvm.signal("STOP");
            assertThrows(EAdminOpTimeoutException.class, () -> server.getApp("a1").invokeCommand("getValue k"));
            xvm.signal("CONT");
            assertEquals("false", server.getApp("a1").invokeCommand("getValue k"));
            // After kill the server goes Failed and then down, and the model no longer returns it.
            server.kill();
            assertTrue(await(() -> model.getServer("x3") == null), events.toString());
            assertTrue(events.containsAll(List.of("x3 Failed", "serverDown x3")), events.toString());
        }
    }

    @Test
    void advertisementsDriveServersWithoutAnXvm() throws Exception {
        // Advertising through a cache on the same descriptor, with no process behind it, gives the
        // model a server it cannot connect to; it is advertised before open, so the model finds it
        // on opening.
        final DiscoveryCache cache = DiscoveryCacheFactory.createCache(discovery());
        cache.advertise(new DiscoveryCache.Advertisement("ghost", "localhost", 1, 42));
        open(500);
        final Server ghost = model.getServer("ghost");
        // The failed connect attempt is recorded, but the server stays in Connect and never gets a
        // session.
        assertTrue(await(() -> ghost.getLastConnectException() != null));
        assertEquals(Server.State.Connect, ghost.getState());
        assertNull(ghost.getSession());

        // a changed advertisement replaces the server; a withdrawn one fails it
        cache.advertise(new DiscoveryCache.Advertisement("ghost", "localhost", 2, 43));
        // Advertising the same name with other values makes the model fail the old Server and
        // create a new object, so identity, not name, tells them apart.
        assertTrue(await(() -> model.getServer("ghost") != ghost && model.getServer("ghost").getLastConnectException() != null));
        assertEquals(Server.State.Failed, ghost.getState());
        cache.withdraw("ghost");
        assertTrue(await(() -> model.getServer("ghost") == null));
        // hostUp appears once because both ghost servers come up on the one host, and each goes
        // Connect, Failed and serverDown in turn.
        assertEquals(List.of("hostUp", "serverUp ghost", "ghost Connect", "ghost Failed", "serverDown ghost", "serverUp ghost", "ghost Connect", "ghost Failed", "serverDown ghost"), events.subList(0, 9));

        // without the direct admin transport a server never connects
        final Properties props = new Properties();
        // Set before other is advertised, so that server's connect attempt sees only sma and
        // reports the transport list in its exception.
        props.setProperty("nv.server.admin.transports", "sma");
        model.setServerConnectionProperties(props);
        cache.advertise(new DiscoveryCache.Advertisement("other", "localhost", 3, 44));
        assertTrue(await(() -> model.getServer("other") != null && model.getServer("other").getLastConnectException() != null));
        assertTrue(model.getServer("other").getLastConnectException().getMessage().contains("no supported admin transport in 'sma'"));
        assertThrows(IllegalArgumentException.class, () -> new Model("m", "zk://somewhere", Tracer.get("nv.controller")));
    }
}
