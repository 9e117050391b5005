package com.prilavia.emx;

/**
 * A network address of the form <code>host:port</code>.
 */
public final class EmxNwLnkInetAddr {

    /** host name or address */
    public final String host;

    /** port */
    public final int port;

    private EmxNwLnkInetAddr(final String host, final int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * Parses <code>host:port</code>.
     *
     * @param address the address
     * @return the parsed address
     * @throws IllegalArgumentException if the address has no port or the port is not a number
     */
    public static EmxNwLnkInetAddr parse(final String address) {
        final int colon = address.lastIndexOf(':');
        if (colon < 0) {
            throw new IllegalArgumentException("'" + address + "' is not of the form host:port");
        }
        try {
            return new EmxNwLnkInetAddr(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1).trim()));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("'" + address + "' has an invalid port");
        }
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
