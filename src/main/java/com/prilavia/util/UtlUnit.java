package com.prilavia.util;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Unit parsing and conversion.
 */
public final class UtlUnit {

    /** a number followed by an optional unit word */
    private static final Pattern DURATION = Pattern.compile("\\s*(\\d+(?:\\.\\d+)?)\\s*([a-zA-Z]*)\\s*");

    private UtlUnit() {}

    /**
     * Maps a unit word to its unit.
     *
     * @param word the unit word, in any case, singular or plural
     * @return the unit, or null for an unknown word
     */
    private static TimeUnit parseUnit(final String word) {
        switch (word.toLowerCase()) {
            case "ns": case "nanosecond": case "nanoseconds":
                return TimeUnit.NANOSECONDS;
            case "us": case "microsecond": case "microseconds":
                return TimeUnit.MICROSECONDS;
            case "ms": case "milli": case "millis": case "millisecond": case "milliseconds":
                return TimeUnit.MILLISECONDS;
            case "s": case "sec": case "secs": case "second": case "seconds":
                return TimeUnit.SECONDS;
            case "m": case "min": case "mins": case "minute": case "minutes":
                return TimeUnit.MINUTES;
            case "h": case "hr": case "hrs": case "hour": case "hours":
                return TimeUnit.HOURS;
            case "d": case "day": case "days":
                return TimeUnit.DAYS;
            default:
                return null;
        }
    }

    /**
     * Parses a duration such as <code>15s</code>, <code>2 minutes</code> or <code>30</code>.
     *
     * @param text the duration
     * @param defaultUnit unit of a number given without one, or null to require a unit
     * @param targetUnit unit of the result
     * @return the duration in the target unit
     * @throws IllegalArgumentException if the text is not a duration
     */
    public static double parseDuration(final String text, final TimeUnit defaultUnit, final TimeUnit targetUnit) {
        final Matcher matcher = DURATION.matcher(text);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("'" + text + "' is not a duration");
        }
        final TimeUnit unit = matcher.group(2).isEmpty() ? defaultUnit : parseUnit(matcher.group(2));
        if (unit == null) {
            throw new IllegalArgumentException("'" + text + "' has " + (matcher.group(2).isEmpty() ? "no unit" : "an unknown unit '" + matcher.group(2) + "'"));
        }
        return convertDuration(Double.parseDouble(matcher.group(1)), unit, targetUnit);
    }

    /**
     * Converts a duration between units.
     *
     * @param duration the duration
     * @param from its unit
     * @param to the target unit
     * @return the duration in the target unit
     */
    public static double convertDuration(final double duration, final TimeUnit from, final TimeUnit to) {
        return duration * from.toNanos(1) / to.toNanos(1);
    }

    /**
     * Formats a duration as days, hours, minutes, seconds and milliseconds, e.g.
     * <code>1m 5s 20ms</code>.
     *
     * @param duration the duration
     * @param unit its unit
     * @return the text
     */
    public static String formatDuration(final long duration, final TimeUnit unit) {
        long millis = unit.toMillis(duration);
        final StringBuilder sb = new StringBuilder();
        final TimeUnit[] units = { TimeUnit.DAYS, TimeUnit.HOURS, TimeUnit.MINUTES, TimeUnit.SECONDS };
        final String[] names = { "d", "h", "m", "s" };
        for (int i = 0; i < units.length; i++) {
            final long amount = millis / units[i].toMillis(1);
            if (amount > 0) {
                sb.append(amount).append(names[i]).append(' ');
                millis -= units[i].toMillis(amount);
            }
        }
        if (millis > 0 || sb.length() == 0) {
            sb.append(millis).append("ms");
        }
        return sb.toString().trim();
    }
}
