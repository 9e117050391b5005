package com.prilavia.lang;

import java.util.LinkedHashMap;

/**
 * An insertion ordered hash map.
 */
public class XLinkedHashMap<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 1L;
}
