package com.prilavia.ci;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Product name and version, read from the <code>Implementation-Title</code> and
 * <code>Implementation-Version</code> of a jar manifest on the class path.
 */
public final class ManifestProductInfo {

    /** product name */
    private final String _name;

    /** product version, or "unknown" when no manifest names the product */
    private final String _version;

    private ManifestProductInfo(final String name, final String version) {
        _name = name;
        _version = version;
    }

    /**
     * Loads the product info of the manifest whose title is the product name.
     *
     * @param productName the product name
     * @return the product info
     */
    public static ManifestProductInfo loadProductInfo(final String productName) {
        try {
            final Enumeration<URL> manifests = ManifestProductInfo.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
            while (manifests.hasMoreElements()) {
                try (InputStream in = manifests.nextElement().openStream()) {
                    final Attributes attributes = new Manifest(in).getMainAttributes();
                    if (productName.equals(attributes.getValue(Attributes.Name.IMPLEMENTATION_TITLE))) {
                        final String version = attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
                        return new ManifestProductInfo(productName, version != null ? version : "unknown");
                    }
                }
            }
        } catch (java.io.IOException e) {
            // no readable manifest: the version stays unknown
        }
        return new ManifestProductInfo(productName, "unknown");
    }

    /**
     * Gets the product name.
     *
     * @return name
     */
    public final String getName() {
        return _name;
    }

    /**
     * Gets the product version.
     *
     * @return version
     */
    public final String getVersion() {
        return _version;
    }

    @Override
    public String toString() {
        return _name + " " + _version;
    }
}
