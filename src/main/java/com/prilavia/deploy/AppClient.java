package com.prilavia.deploy;

/**
 * A client of an app, as its XVM reports it.
 */
public final class AppClient {
    private final String _name;

    AppClient(final String name) {
        _name = name;
    }

    /**
     * Gets the client name.
     * 
     * @return name
     */
    public final String getName() {
        return _name;
    }
}
