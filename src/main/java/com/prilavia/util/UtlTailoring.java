package com.prilavia.util;

/**
 * Substitution of <code>${name}</code> and <code>${name::default}</code> placeholders.
 */
public final class UtlTailoring {

    /**
     * A source of values for placeholders.
     */
    public interface PropertySource {

        /**
         * Gets a value.
         *
         * @param key placeholder name
         * @param defaultValue returned when the source has no value
         * @return the value or the default
         */
        String getValue(String key, String defaultValue);
    }

    private UtlTailoring() {}

    /**
     * Replaces each placeholder with its value from the source, or its default.
     *
     * @param text text holding placeholders
     * @param source values
     * @return the substituted text
     * @throws IllegalArgumentException for an unterminated placeholder, or a name without a value
     *             and without a default
     */
    public static String substitute(final String text, final PropertySource source) {
        if (text == null || text.indexOf("${") < 0) {
            return text;
        }
        final StringBuilder sb = new StringBuilder(text.length());
        int pos = 0;
        int start;
        while ((start = text.indexOf("${", pos)) >= 0) {
            final int end = text.indexOf('}', start + 2);
            if (end < 0) {
                throw new IllegalArgumentException("unterminated placeholder in '" + text + "' at position " + start);
            }
            sb.append(text, pos, start);
            final String placeholder = text.substring(start + 2, end);
            final int separator = placeholder.indexOf("::");
            final String name = separator >= 0 ? placeholder.substring(0, separator) : placeholder;
            final String defaultValue = separator >= 0 ? placeholder.substring(separator + 2) : null;
            final String value = source.getValue(name, defaultValue);
            if (value == null) {
                throw new IllegalArgumentException("no value for '${" + name + "}' in '" + text + "'");
            }
            sb.append(value);
            pos = end + 1;
        }
        sb.append(text.substring(pos));
        return sb.toString();
    }
}
