package com.prilavia.config;

import java.util.Map;
import java.util.Properties;

/**
 * Configuration drawn from the process environment and the Java system properties.
 * <p>
 * System properties win over environment variables of the same name. An environment variable
 * named with underscores (e.g. <code>RUMI_CONTROLLER_HOME</code>) is also visible under its
 * dotted name (<code>RUMI.CONTROLLER.HOME</code>).
 */
public final class Config {

    /** cached environment, rebuilt after {@link #resetEnvironment()} */
    private static Properties _environment;

    private Config() {}

    /**
     * Builds the environment properties.
     *
     * @return the environment plus the system properties
     */
    private static synchronized Properties environment() {
        if (_environment == null) {
            final Properties props = new Properties();
            for (Map.Entry<String, String> entry : System.getenv().entrySet()) {
                props.setProperty(entry.getKey(), entry.getValue());
                if (entry.getKey().indexOf('_') >= 0) {
                    props.setProperty(entry.getKey().replace('_', '.'), entry.getValue());
                }
            }
            for (String name : System.getProperties().stringPropertyNames()) {
                props.setProperty(name, System.getProperty(name));
            }
            _environment = props;
        }
        return _environment;
    }

    /**
     * Gets a configuration value.
     *
     * @param key the property name
     * @param defaultValue returned when the property is not set
     * @return the value or the default
     */
    public static String getValue(final String key, final String defaultValue) {
        return environment().getProperty(key, defaultValue);
    }

    /**
     * Gets a copy of all configuration properties.
     *
     * @return a modifiable copy
     */
    public static Properties getPropertiesCopy() {
        final Properties copy = new Properties();
        copy.putAll(environment());
        return copy;
    }

    /**
     * Drops the cached environment so the next read picks up changed system properties.
     */
    public static synchronized void resetEnvironment() {
        _environment = null;
    }
}
