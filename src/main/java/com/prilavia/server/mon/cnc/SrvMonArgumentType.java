package com.prilavia.server.mon.cnc;

/**
 * The types of a command argument.
 */
public enum SrvMonArgumentType {
    STRING,
    BOOLEAN,
    INTEGER,
    LONG,
    DOUBLE
}
