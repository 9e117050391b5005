package com.prilavia.discovery;

import com.prilavia.util.UtlAddressDescriptor;

import java.io.File;

/**
 * Creates discovery caches from discovery descriptors of the form <code>type://config</code>.
 * The one supported type is <code>file</code>: a folder in which each running XVM keeps an
 * advertisement, e.g. <code>file:///tmp/rumi-discovery</code>.
 */
public final class DiscoveryCacheFactory {
    /**
     * The descriptor used when none is configured: a discovery folder under the system temp dir.
     */
    public static final String DEFAULT_CACHE_DESCRIPTOR = "file://" + new File(java.lang.System.getProperty("java.io.tmpdir"), "rumi-discovery").getAbsolutePath();

    private DiscoveryCacheFactory() {
    }

    /**
     * Creates the cache a discovery descriptor names.
     * 
     * @param descriptor
     *            the descriptor, or null for {@link #DEFAULT_CACHE_DESCRIPTOR}
     * @return the cache
     * @exception IllegalArgumentException
     *                if the descriptor's type is not supported or it names no folder
     */
    public static DiscoveryCache createCache(final String descriptor) {
        final UtlAddressDescriptor address = UtlAddressDescriptor.parse(descriptor != null ? descriptor : DEFAULT_CACHE_DESCRIPTOR);
        if (!"file".equalsIgnoreCase(address.type)) {
            throw new IllegalArgumentException("unsupported discovery type '" + address.type + "' in '" + descriptor + "' (supported: file)");
        }
        if (address.address == null || address.address.trim().length() == 0) {
            throw new IllegalArgumentException("discovery descriptor '" + descriptor + "' names no folder");
        }
        return new DiscoveryCache(new File(address.address));
    }
}
