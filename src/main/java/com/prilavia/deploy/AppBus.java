package com.prilavia.deploy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A bus connection of an app, with the channels it has joined.
 */
public final class AppBus {
    private final String _name;
    private final String _state;
    private final List<AppChannel> _channels = new ArrayList<AppChannel>();

    AppBus(final String name, final String state, final String[] channels) {
        _name = name;
        _state = state;
        if (channels != null) {
            for (String channel : channels) {
                _channels.add(new AppChannel(channel));
            }
        }
    }

    /**
     * Gets the bus name.
     * 
     * @return name
     */
    public final String getName() {
        return _name;
    }

    /**
     * Gets the connection state as the XVM reports it.
     * 
     * @return state
     */
    public final String getState() {
        return _state;
    }

    /**
     * Gets the joined channels.
     * 
     * @return channels
     */
    public final Collection<AppChannel> getChannels() {
        return _channels;
    }
}
