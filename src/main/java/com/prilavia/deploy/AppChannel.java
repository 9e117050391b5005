package com.prilavia.deploy;

/**
 * A channel an app's bus connection has joined.
 */
public final class AppChannel {
    private final String _name;

    AppChannel(final String name) {
        _name = name;
    }

    /**
     * Gets the channel name.
     * 
     * @return name
     */
    public final String getName() {
        return _name;
    }
}
