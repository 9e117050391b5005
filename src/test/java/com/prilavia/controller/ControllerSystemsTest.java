/*
 * Exercises the lifecycle of a system in one controller home. A copied orders folder is listed,
 * archived under systems/.archived, restored and finally deleted from both places. Archiving twice
 * fails, as does restoring a missing name or restoring over an existing folder. The last part
 * checks that getConfig serves a cached view of system properties until flushConfig rereads them.
 */
package com.prilavia.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prilavia.config.Config;
import com.prilavia.util.UtlFile;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The systems of a controller home through Controller's public calls, and flushing its config. */
class ControllerSystemsTest {
    @TempDir
    File dir;

    private Controller controller;

    @AfterEach
    void close() {
        if (controller != null) {
            controller.close();
        }
        java.lang.System.clearProperty("RUMI.CONTROLLER.HOME");
        // Cleared so the property the test sets does not reach later tests.
        java.lang.System.clearProperty("orders.flushed");
        Config.resetEnvironment();
    }

    @Test
    void systemsAreArchivedRestoredAndDeletedInTheHomeAndAFlushedConfigRereadsTheEnvironment() throws Exception {
        final File home = new File(dir, "home");
        // The system's files must sit in the home's systems folder for getSystemNames to list it.
        UtlFile.copyDirectory(new File("src/test/resources/orders"), new File(home, "systems/orders"));
        java.lang.System.setProperty("RUMI.CONTROLLER.HOME", home.getAbsolutePath());
        // Makes the cached environment pick up the home property set just before.
        Config.resetEnvironment();
        controller = Controller.create("file://" + new File(dir, "discovery").getAbsolutePath());
        final File archived = new File(home, "systems/.archived/orders/config.xml");
        assertEquals(List.of("orders"), controller.getSystemNames());
        assertEquals(List.of(), controller.getArchivedSystemNames());

        controller.archiveSystem("orders");
        assertEquals(List.of(), controller.getSystemNames());
        assertEquals(List.of("orders"), controller.getArchivedSystemNames());
        assertTrue(archived.exists());
        // A system that is already archived is no longer listed, so archiving it again is
        // rejected.
        assertThrows(IllegalArgumentException.class, () -> controller.archiveSystem("orders"));
        assertThrows(IllegalArgumentException.class, () -> controller.restoreSystem("nope"));

        controller.restoreSystem("orders");
        assertEquals(List.of("orders"), controller.getSystemNames());
        assertEquals(List.of(), controller.getArchivedSystemNames());
        assertEquals("orders", controller.getSystem("orders").getSystemName());
        controller.archiveSystem("orders");
        // Puts a fresh copy back under systems while the archived copy remains, so restoring
        // collides with it.
        UtlFile.copyDirectory(new File("src/test/resources/orders"), new File(home, "systems/orders"));
        final IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> controller.restoreSystem("orders"));
        assertEquals("System 'orders' already exists.", e.getMessage());

        controller.deleteArchivedSystem("orders");
        assertEquals(List.of(), controller.getArchivedSystemNames());
        // Deleting an archived system removes its folder under .archived, not only its listing.
        assertFalse(archived.getParentFile().exists());
        controller.deleteSystem("orders");
        assertEquals(List.of(), controller.getSystemNames());
        assertFalse(new File(home, "systems/orders").exists());

        // the config is cached until flushed
        assertNull(controller.getConfig().getProperty("orders.flushed"));
        // Set after the first read, so the next read still sees the cached null.
        java.lang.System.setProperty("orders.flushed", "yes");
        assertNull(controller.getConfig().getProperty("orders.flushed"));
        controller.flushConfig();
        assertEquals("yes", controller.getConfig().getProperty("orders.flushed"));
    }
}
