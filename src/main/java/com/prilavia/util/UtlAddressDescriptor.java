package com.prilavia.util;

import java.util.Properties;

/**
 * A descriptor of the form <code>type://config</code>, where the config is an address followed
 * by optional <code>&amp;name=value</code> properties (e.g.
 * <code>file:///tmp/discovery&amp;scanInterval=1s</code>).
 */
public final class UtlAddressDescriptor {

    /** the part before <code>://</code> */
    public final String type;

    /** the part after <code>://</code> */
    public final String config;

    /** the config up to its first <code>&amp;</code> */
    public final String address;

    /** the config's properties over the defaults */
    public final Properties props;

    private UtlAddressDescriptor(final String type, final String config, final String address, final Properties props) {
        this.type = type;
        this.config = config;
        this.address = address;
        this.props = props;
    }

    /**
     * Parses a descriptor.
     *
     * @param descriptor the descriptor
     * @return the parsed descriptor
     */
    public static UtlAddressDescriptor parse(final String descriptor) {
        return parse(descriptor, null);
    }

    /**
     * Parses a descriptor.
     *
     * @param descriptor the descriptor
     * @param defaults properties the descriptor's own properties are laid over, may be null
     * @return the parsed descriptor
     * @throws IllegalArgumentException if the descriptor has no <code>://</code> or a property
     *             has no <code>=</code>
     */
    public static UtlAddressDescriptor parse(final String descriptor, final Properties defaults) {
        final int separator = descriptor.indexOf("://");
        if (separator < 0) {
            throw new IllegalArgumentException("'" + descriptor + "' is not of the form type://config");
        }
        final String type = descriptor.substring(0, separator);
        final String config = descriptor.substring(separator + 3);
        final String[] parts = config.split("&");
        final Properties props = new Properties();
        if (defaults != null) {
            props.putAll(defaults);
        }
        for (int i = 1; i < parts.length; i++) {
            final int equals = parts[i].indexOf('=');
            if (equals < 0) {
                throw new IllegalArgumentException("property '" + parts[i] + "' of '" + descriptor + "' is not of the form name=value");
            }
            props.setProperty(parts[i].substring(0, equals), parts[i].substring(equals + 1));
        }
        return new UtlAddressDescriptor(type, config, parts[0], props);
    }

    @Override
    public String toString() {
        return type + "://" + config;
    }
}
