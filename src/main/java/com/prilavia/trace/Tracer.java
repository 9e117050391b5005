package com.prilavia.trace;

import com.prilavia.config.Config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A named tracer printing to the console the messages at or above its level.
 * <p>
 * The level is taken from the configuration property <code>&lt;name&gt;.trace</code> (for
 * example <code>nv.controller.trace=debug</code>). Without it a tracer logs at INFO, except
 * tracers whose name ends in <code>.troubleshooting</code>, which stay OFF so that lines sent
 * to both a tracer and its troubleshooting twin are printed once.
 */
public final class Tracer {

    /**
     * Trace levels in increasing order of severity.
     */
    public enum Level {
        ALL(0), DEBUG(1), VERBOSE(2), INFO(3), WARNING(4), SEVERE(5), OFF(6);

        /** numeric value, ordered by severity */
        public final int val;

        Level(final int val) {
            this.val = val;
        }
    }

    /** tracers by name */
    private static final Map<String, Tracer> _tracers = new ConcurrentHashMap<String, Tracer>();

    /** name */
    private final String _name;

    /** current level */
    private volatile Level _level;

    /** whether debug messages are logged */
    public volatile boolean debug;

    private Tracer(final String name) {
        _name = name;
        final String configured = Config.getValue(name + ".trace", null);
        setLevel(configured != null ? Level.valueOf(configured.trim().toUpperCase()) : (name.endsWith(".troubleshooting") ? Level.OFF : Level.INFO));
    }

    /**
     * Gets the tracer of a name, creating it on first use.
     *
     * @param name tracer name
     * @return the tracer
     */
    public static Tracer get(final String name) {
        return _tracers.computeIfAbsent(name, Tracer::new);
    }

    /**
     * Gets the tracer name.
     *
     * @return name
     */
    public final String getName() {
        return _name;
    }

    /**
     * Gets the current level.
     *
     * @return level
     */
    public final Level getLevel() {
        return _level;
    }

    /**
     * Sets the current level.
     *
     * @param level the new level
     */
    public final void setLevel(final Level level) {
        _level = level;
        debug = level.val <= Level.DEBUG.val;
    }

    /**
     * Logs a message if its level passes the tracer's level.
     *
     * @param message text
     * @param level level of the message
     */
    public final void log(final String message, final Level level) {
        if (level.val >= _level.val && level != Level.OFF) {
            final String line = "[" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + "] " + message;
            synchronized (System.out) {
                System.out.println(line);
            }
        }
    }
}
