package com.prilavia.server.mon;

import com.prilavia.server.mon.util.SrvMonHeartbeatTracer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * One heartbeat of an XVM: figures of its JVM (system, threads, memory pools), of its admin
 * clients and of its apps, as sampled when it was sent.
 */
public final class SrvMonHeartbeatMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * JVM-wide figures.
     */
    public static final class Sys implements Serializable {
        private static final long serialVersionUID = 1L;

        /** JVM uptime (ms) */
        public long uptime;

        /** available processors */
        public int cpus;

        /** system load average of the last minute, negative if unknown */
        public double loadAverage;

        /** heap memory used, committed and max (bytes; max -1 if undefined) */
        public long heapUsed, heapCommitted, heapMax;

        /** non-heap memory used and committed (bytes) */
        public long nonHeapUsed, nonHeapCommitted;

        /** live, peak and daemon thread counts */
        public int threads, peakThreads, daemonThreads;
    }

    /**
     * CPU time of one thread.
     */
    public static final class ThreadStats implements Serializable {
        private static final long serialVersionUID = 1L;

        /** thread id */
        public long id;

        /** thread name */
        public String name;

        /** thread state */
        public String state;

        /** CPU time used (ns), -1 if not measured */
        public long cpuTime;
    }

    /**
     * Usage of one memory pool.
     */
    public static final class PoolStats implements Serializable {
        private static final long serialVersionUID = 1L;

        /** pool name */
        public String name;

        /** pool type (HEAP or NON_HEAP) */
        public String type;

        /** used, committed and max bytes (max -1 if undefined) */
        public long used, committed, max;
    }

    /**
     * One connected admin client.
     */
    public static final class AdminClientStats implements Serializable {
        private static final long serialVersionUID = 1L;

        /** client name (given in its handshake) */
        public String name;

        /** client address */
        public String address;

        /** commands served to it */
        public long commandsServed;
    }

    /**
     * One app: its state, the stats of its entities and the stats it defines itself.
     */
    public static final class AppStats implements Serializable {
        private static final long serialVersionUID = 1L;

        /** app name */
        public String name;

        /** app state */
        public String state;

        /** entity stats: entity type, then entity name, then stat name to value */
        public LinkedHashMap<SrvMonHeartbeatTracer.Apps.EntityType, LinkedHashMap<String, LinkedHashMap<String, Long>>> entities = new LinkedHashMap<SrvMonHeartbeatTracer.Apps.EntityType, LinkedHashMap<String, LinkedHashMap<String, Long>>>();

        /** stats the app defines */
        public LinkedHashMap<String, String> userStats = new LinkedHashMap<String, String>();
    }

    /** xvm name */
    public String xvmName;

    /** xvm process id */
    public long pid;

    /** time sent (ms since the epoch) */
    public long timestamp;

    /** JVM figures */
    public Sys sys = new Sys();

    /** per thread CPU time */
    public ArrayList<ThreadStats> threads = new ArrayList<ThreadStats>();

    /** memory pools */
    public ArrayList<PoolStats> pools = new ArrayList<PoolStats>();

    /** connected admin clients */
    public ArrayList<AdminClientStats> adminClients = new ArrayList<AdminClientStats>();

    /** apps */
    public ArrayList<AppStats> apps = new ArrayList<AppStats>();
}
