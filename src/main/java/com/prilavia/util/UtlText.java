package com.prilavia.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Text helpers.
 */
public final class UtlText {

    private UtlText() {}

    /**
     * Splits a line into arguments at white space. Double quotes group white space into one
     * argument and a backslash takes the next character as it is.
     *
     * @param line the line
     * @param keepQuotes whether the grouping quotes stay in the arguments
     * @return the arguments
     */
    public static String[] parseAsArgs(final String line, final boolean keepQuotes) {
        final List<String> args = new ArrayList<String>();
        final StringBuilder current = new StringBuilder();
        boolean inArg = false;
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            final char c = line.charAt(i);
            if (c == '\\' && i + 1 < line.length()) {
                current.append(line.charAt(++i));
                inArg = true;
            } else if (c == '"') {
                quoted = !quoted;
                inArg = true;
                if (keepQuotes) {
                    current.append(c);
                }
            } else if (Character.isWhitespace(c) && !quoted) {
                if (inArg) {
                    args.add(current.toString());
                    current.setLength(0);
                    inArg = false;
                }
            } else {
                current.append(c);
                inArg = true;
            }
        }
        if (inArg) {
            args.add(current.toString());
        }
        return args.toArray(new String[args.size()]);
    }

    /**
     * Quotes and escapes one argument so that {@link #parseAsArgs(String, boolean)} gives it
     * back whole.
     *
     * @param arg the argument
     * @return the argument as it is when it needs no quoting, else quoted and escaped
     */
    public static String quoteAndEscape(final String arg) {
        if (!arg.isEmpty() && arg.chars().noneMatch(c -> Character.isWhitespace(c) || c == '"' || c == '\\')) {
            return arg;
        }
        final StringBuilder sb = new StringBuilder(arg.length() + 2).append('"');
        for (int i = 0; i < arg.length(); i++) {
            final char c = arg.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.append('"').toString();
    }

    /**
     * Turns a camel case name into words, e.g. <code>maxRetryCount</code> into
     * <code>Max Retry Count</code>.
     *
     * @param name the name
     * @return the words
     */
    public static String deCamelCase(final String name) {
        final StringBuilder sb = new StringBuilder(name.length() + 8);
        for (int i = 0; i < name.length(); i++) {
            final char c = name.charAt(i);
            if (i == 0) {
                sb.append(Character.toUpperCase(c));
            } else {
                if (Character.isUpperCase(c) && !Character.isUpperCase(name.charAt(i - 1))) {
                    sb.append(' ');
                }
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
