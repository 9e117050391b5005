package com.prilavia.deploy;

/**
 * A flow of an app, as its XVM reports it.
 */
public final class AppFlow {
    private final int _id;

    AppFlow(final int id) {
        _id = id;
    }

    /**
     * Gets the flow id.
     * 
     * @return id
     */
    public final int getId() {
        return _id;
    }
}
