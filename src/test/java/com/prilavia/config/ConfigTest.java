/*
 * Checks that Config sees an environment variable also under its name with dots in place of
 * underscores, and that a system property of that name is only seen after resetEnvironment.
 */
package com.prilavia.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ConfigTest {

    @Test
    void seesEnvironmentUnderDottedNamesAndSystemPropertiesOverIt() {
        // RUMI_TEST_SETTING is set for the test JVM by the build
        assertEquals("from-env", Config.getValue("RUMI_TEST_SETTING", null));
        assertEquals("from-env", Config.getValue("RUMI.TEST.SETTING", null));
        assertEquals("from-env", Config.getPropertiesCopy().getProperty("RUMI.TEST.SETTING"));
        System.setProperty("RUMI.TEST.SETTING", "from-property");
        try {
            assertEquals("from-env", Config.getValue("RUMI.TEST.SETTING", null));
            Config.resetEnvironment();
            assertEquals("from-property", Config.getValue("RUMI.TEST.SETTING", null));
        } finally {
            // Clearing and resetting again in finally keeps the property out of later tests.
            System.clearProperty("RUMI.TEST.SETTING");
            Config.resetEnvironment();
        }
    }
}
