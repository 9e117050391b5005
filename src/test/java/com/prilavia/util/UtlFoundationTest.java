package com.prilavia.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class UtlFoundationTest {

    @Test
    void substitutesValuesAndDefaultsAndRejectsUnresolved() {
        final Properties props = new Properties();
        props.setProperty("xvm", "orders");
        final UtlTailoring.PropertySource source = props::getProperty;
        // cores is not in the source, so "::5" supplies its value; xvm is in the source, so in the
        // next check its value beats the default.
        assertEquals("run orders on 5 cores", UtlTailoring.substitute("run ${xvm} on ${cores::5} cores", source));
        assertEquals("orders", UtlTailoring.substitute("${xvm::other}", source));
        // A name with no value and no default throws, with the name in the message; an unclosed
        // "${" throws as well.
        final IllegalArgumentException missing = assertThrows(IllegalArgumentException.class, () -> UtlTailoring.substitute("a ${host} b", source));
        assertTrue(missing.getMessage().contains("host"));
        assertThrows(IllegalArgumentException.class, () -> UtlTailoring.substitute("a ${xvm", source));
    }

    @Test
    void parsesDurationsWithAndWithoutUnits() {
        // The second argument is the unit for a bare number and the third is the result's unit. So
        // "30" in seconds becomes 30000 ms, and a bare number with no unit given throws.
        assertEquals(15000, UtlUnit.parseDuration("15s", TimeUnit.MILLISECONDS, TimeUnit.MILLISECONDS));
        assertEquals(120, UtlUnit.parseDuration("2 Minutes", null, TimeUnit.SECONDS));
        assertEquals(30000, UtlUnit.parseDuration("30", TimeUnit.SECONDS, TimeUnit.MILLISECONDS));
        assertEquals(1, UtlUnit.parseDuration("1day", null, TimeUnit.DAYS));
        assertThrows(IllegalArgumentException.class, () -> UtlUnit.parseDuration("30", null, TimeUnit.SECONDS));
        assertThrows(IllegalArgumentException.class, () -> UtlUnit.parseDuration("5 parsecs", TimeUnit.SECONDS, TimeUnit.SECONDS));
        // 65020 ms is formatted as 1 minute, 5 seconds and 20 ms.
        assertEquals("1m 5s 20ms", UtlUnit.formatDuration(65020, TimeUnit.MILLISECONDS));
    }

    @Test
    void splitsArgumentsAndQuotesThemBack() {
        // Runs of spaces separate arguments only once, quotes group words, and a backslash escapes
        // a quote. With true, the quotes stay in the argument.
        assertArrayEquals(new String[] { "instruct", "the", "set value", "a\"b" }, UtlText.parseAsArgs("instruct  the \"set value\" a\\\"b", false));
        assertArrayEquals(new String[] { "say", "\"hi there\"" }, UtlText.parseAsArgs("say \"hi there\"", true));
        // quoteAndEscape output always parses back to the one original argument, including the
        // empty string.
        for (String arg : new String[] { "plain", "two words", "a \"quoted\" one", "back\\slash", "" }) {
            assertArrayEquals(new String[] { arg }, UtlText.parseAsArgs(UtlText.quoteAndEscape(arg), false));
        }
        assertEquals("Max Retry Count", UtlText.deCamelCase("maxRetryCount"));
    }

    @Test
    void parsesAddressDescriptors() {
        // The type is the text before "://" and config is everything after it. The address stops
        // at the first "&", and each key=value after an "&" becomes a property.
        final UtlAddressDescriptor descriptor = UtlAddressDescriptor.parse("file:///tmp/disc&scan=1s&x=y");
        assertEquals("file", descriptor.type);
        assertEquals("/tmp/disc", descriptor.address);
        assertEquals("/tmp/disc&scan=1s&x=y", descriptor.config);
        assertEquals("1s", descriptor.props.getProperty("scan"));
        assertThrows(IllegalArgumentException.class, () -> UtlAddressDescriptor.parse("/tmp/disc"));
    }
}
