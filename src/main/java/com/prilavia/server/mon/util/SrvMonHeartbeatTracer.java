package com.prilavia.server.mon.util;

import com.prilavia.server.mon.SrvMonHeartbeatMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Prints the sections of an XVM heartbeat that its flags turn on: system, threads, pools, admin
 * clients, apps and user stats. System stats are on by default, the others off.
 */
public final class SrvMonHeartbeatTracer {
    /**
     * App stats.
     */
    public static final class Apps {
        /**
         * The kinds of entity an app's stats hold.
         */
        public enum EntityType {
            /** the app's engine: the app as a whole */
            Engine,
            /** a command the app serves */
            Command,
            /** a store of the app's values */
            Store
        }

        private Apps() {
        }
    }

    private boolean _traceSysStats = true;
    private boolean _traceThreadStats;
    private boolean _tracePoolStats;
    private boolean _traceAdminClientStats;
    private boolean _traceAppStats;
    private boolean _traceUserStats;

    /**
     * Sets whether to print system stats (memory, threads, CPUs, uptime).
     * 
     * @param value flag
     */
    public final void setTraceSysStats(final boolean value) {
        _traceSysStats = value;
    }

    /**
     * Sets whether to print the CPU time of each thread.
     * 
     * @param value flag
     */
    public final void setTraceThreadStats(final boolean value) {
        _traceThreadStats = value;
    }

    /**
     * Sets whether to print pool stats.
     * 
     * @param value flag
     */
    public final void setTracePoolStats(final boolean value) {
        _tracePoolStats = value;
    }

    /**
     * Sets whether to print admin client stats.
     * 
     * @param value flag
     */
    public final void setTraceAdminClientStats(final boolean value) {
        _traceAdminClientStats = value;
    }

    /**
     * Sets whether to print app (engine) stats.
     * 
     * @param value flag
     */
    public final void setTraceAppStats(final boolean value) {
        _traceAppStats = value;
    }

    /**
     * Sets whether to print the stats apps define themselves.
     * 
     * @param value flag
     */
    public final void setTraceUserStats(final boolean value) {
        _traceUserStats = value;
    }

    private static final String mb(final long bytes) {
        return bytes < 0 ? "n/a" : String.format("%.1fMB", bytes / (1024.0 * 1024.0));
    }

    /**
     * Prints the enabled sections of a heartbeat.
     * 
     * @param message heartbeat
     * @param appName app whose app and user stats to print (null for all)
     * @param entityType entity type whose app stats to print (null for all)
     * @param entityName entity whose app stats to print (null for all)
     * @param sb receives the text
     */
    public final void printStats(final SrvMonHeartbeatMessage message, final String appName, final Apps.EntityType entityType, final String entityName, final StringBuilder sb) {
        sb.append("[XVM '").append(message.xvmName).append("' (pid ").append(message.pid).append(") heartbeat at ");
        sb.append(new SimpleDateFormat("yyyyMMdd-HH:mm:ss:SSS").format(new Date(message.timestamp))).append("]\n");
        if (_traceSysStats) {
            final SrvMonHeartbeatMessage.Sys sys = message.sys;
            sb.append("System:\n");
            sb.append("...uptime=").append(sys.uptime / 1000).append("s cpus=").append(sys.cpus);
            sb.append(" loadAverage=").append(sys.loadAverage < 0 ? "n/a" : String.format("%.2f", sys.loadAverage)).append("\n");
            sb.append("...heap used=").append(mb(sys.heapUsed)).append(" committed=").append(mb(sys.heapCommitted)).append(" max=").append(mb(sys.heapMax)).append("\n");
            sb.append("...non-heap used=").append(mb(sys.nonHeapUsed)).append(" committed=").append(mb(sys.nonHeapCommitted)).append("\n");
            sb.append("...threads=").append(sys.threads).append(" peak=").append(sys.peakThreads).append(" daemon=").append(sys.daemonThreads).append("\n");
        }
        if (_traceThreadStats) {
            sb.append("Threads:\n");
            for (SrvMonHeartbeatMessage.ThreadStats thread : message.threads) {
                sb.append("...'").append(thread.name).append("' (id ").append(thread.id).append(", ").append(thread.state).append(") cpu=");
                sb.append(thread.cpuTime < 0 ? "n/a" : (thread.cpuTime / 1000000) + "ms").append("\n");
            }
        }
        if (_tracePoolStats) {
            sb.append("Pools:\n");
            for (SrvMonHeartbeatMessage.PoolStats pool : message.pools) {
                sb.append("...'").append(pool.name).append("' (").append(pool.type).append(") used=").append(mb(pool.used));
                sb.append(" committed=").append(mb(pool.committed)).append(" max=").append(mb(pool.max)).append("\n");
            }
        }
        if (_traceAdminClientStats) {
            sb.append("Admin Clients:\n");
            if (message.adminClients.isEmpty()) {
                sb.append("...<none>\n");
            }
            for (SrvMonHeartbeatMessage.AdminClientStats client : message.adminClients) {
                sb.append("...'").append(client.name).append("' (").append(client.address).append(") commandsServed=").append(client.commandsServed).append("\n");
            }
        }
        if (_traceAppStats) {
            sb.append("Apps:\n");
            for (SrvMonHeartbeatMessage.AppStats app : message.apps) {
                if (appName != null && !appName.equals(app.name)) {
                    continue;
                }
                sb.append("...'").append(app.name).append("' (").append(app.state).append(")\n");
                for (Map.Entry<Apps.EntityType, LinkedHashMap<String, LinkedHashMap<String, Long>>> type : app.entities.entrySet()) {
                    if (entityType != null && entityType != type.getKey()) {
                        continue;
                    }
                    for (Map.Entry<String, LinkedHashMap<String, Long>> entity : type.getValue().entrySet()) {
                        if (entityName != null && !entityName.equals(entity.getKey())) {
                            continue;
                        }
                        sb.append("......").append(type.getKey()).append(" '").append(entity.getKey()).append("':");
                        for (Map.Entry<String, Long> stat : entity.getValue().entrySet()) {
                            sb.append(" ").append(stat.getKey()).append("=").append(stat.getValue());
                        }
                        sb.append("\n");
                    }
                }
            }
        }
        if (_traceUserStats) {
            sb.append("User Stats:\n");
            for (SrvMonHeartbeatMessage.AppStats app : message.apps) {
                if (appName != null && !appName.equals(app.name)) {
                    continue;
                }
                sb.append("...'").append(app.name).append("':");
                for (Map.Entry<String, String> stat : app.userStats.entrySet()) {
                    sb.append(" ").append(stat.getKey()).append("=").append(stat.getValue());
                }
                sb.append("\n");
            }
        }
    }
}
