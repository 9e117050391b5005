package com.prilavia.util;

import java.util.Properties;

/**
 * Typed lookups in {@link Properties}.
 */
public final class UtlProps {

    private UtlProps() {}

    /**
     * Gets a property value.
     *
     * @param props properties to read
     * @param key property name
     * @return the value or null
     */
    public static String getValue(final Properties props, final String key) {
        return getValue(props, key, (String) null);
    }

    /**
     * Gets a property value.
     *
     * @param props properties to read
     * @param key property name
     * @param defaultValue returned when the property is not set
     * @return the value or the default
     */
    public static String getValue(final Properties props, final String key, final String defaultValue) {
        return props.getProperty(key, defaultValue);
    }

    /**
     * Gets a boolean property value.
     *
     * @param props properties to read
     * @param key property name
     * @param defaultValue returned when the property is not set or blank
     * @return true when the value is "true" (any case)
     */
    public static boolean getValue(final Properties props, final String key, final boolean defaultValue) {
        final String value = props.getProperty(key);
        return value == null || value.trim().isEmpty() ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    /**
     * Copies the properties whose names start with a prefix.
     *
     * @param props properties to read
     * @param prefix name prefix (a trailing dot is implied)
     * @param stripPrefix whether the copied names lose the prefix and its dot
     * @param target properties to copy into
     * @return the target
     */
    public static Properties getSubProps(final Properties props, final String prefix, final boolean stripPrefix, final Properties target) {
        final String start = prefix.endsWith(".") ? prefix : prefix + ".";
        for (String name : props.stringPropertyNames()) {
            if (name.startsWith(start)) {
                target.setProperty(stripPrefix ? name.substring(start.length()) : name, props.getProperty(name));
            }
        }
        return target;
    }
}
