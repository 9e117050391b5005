package com.prilavia.util;

import java.io.File;

/**
 * Data type conversion.
 */
public final class UtlDataTypes {

    private UtlDataTypes() {}

    /**
     * Converts a value to a type: anything to a String by its text, and a text to a number,
     * boolean, character, enum constant (by name, in any case) or file.
     *
     * @param type the target type (primitive types stand for their boxes)
     * @param value the value, may be null
     * @return the converted value, null for null
     * @throws IllegalArgumentException if the value can't be converted
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static Object convert(final Class<?> type, final Object value) {
        if (value == null || type.isInstance(value)) {
            return value;
        }
        if (type == String.class) {
            return String.valueOf(value);
        }
        final String text = String.valueOf(value).trim();
        if (type == int.class || type == Integer.class) {
            return Integer.valueOf(text);
        } else if (type == long.class || type == Long.class) {
            return Long.valueOf(text);
        } else if (type == short.class || type == Short.class) {
            return Short.valueOf(text);
        } else if (type == byte.class || type == Byte.class) {
            return Byte.valueOf(text);
        } else if (type == double.class || type == Double.class) {
            return Double.valueOf(text);
        } else if (type == float.class || type == Float.class) {
            return Float.valueOf(text);
        } else if (type == boolean.class || type == Boolean.class) {
            if (!text.equalsIgnoreCase("true") && !text.equalsIgnoreCase("false")) {
                throw new IllegalArgumentException("'" + text + "' is not a boolean");
            }
            return Boolean.valueOf(text);
        } else if (type == char.class || type == Character.class) {
            if (text.length() != 1) {
                throw new IllegalArgumentException("'" + text + "' is not a single character");
            }
            return text.charAt(0);
        } else if (type.isEnum()) {
            for (Object constant : type.getEnumConstants()) {
                if (((Enum) constant).name().equalsIgnoreCase(text)) {
                    return constant;
                }
            }
            throw new IllegalArgumentException("'" + text + "' is not one of " + java.util.Arrays.toString(type.getEnumConstants()));
        } else if (type == File.class) {
            return new File(text);
        }
        throw new IllegalArgumentException("can't convert '" + text + "' to " + type.getName());
    }
}
