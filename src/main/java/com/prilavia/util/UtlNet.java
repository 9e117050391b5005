package com.prilavia.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;

/**
 * Network helpers.
 */
public final class UtlNet {

    private UtlNet() {}

    /**
     * Tells whether an address belongs to this machine.
     *
     * @param address the address
     * @return true for a wildcard or loopback address, or one of this machine's interfaces
     */
    public static boolean isAddressLocal(final InetAddress address) {
        if (address.isAnyLocalAddress() || address.isLoopbackAddress()) {
            return true;
        }
        try {
            return NetworkInterface.getByInetAddress(address) != null;
        } catch (SocketException e) {
            return false;
        }
    }
}
