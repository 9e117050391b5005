/*
 * Builds a system from conf, script, resource and jar inputs in a temporary folder, archives it as
 * a xar, extracts it and checks where each input lands. The DDL keeps its placeholder unresolved
 * inside the archive, yet parses with the system details set on the system object in place of the
 * file's own name "old". A second archive, whose only resource folder is empty, must carry no
 * resources folder at all.
 */
package com.prilavia.build;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prilavia.ddl.DdlXMLParser;
import com.prilavia.ddl.jaxb.Model;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RumiSystemTest {

    /**
     * Compared with the extracted logback.xml as a whole string, so the trailing newline must
     * survive the round trip too.
     */
    static final String LOGBACK = "<configuration><root level=\"info\"/></configuration>\n";

    @TempDir
    Path _dir;

    /**
     * Creates the parent folders first, because Files.writeString does not; the returned path lets
     * the jar be passed on to setJarFiles.
     */
    Path write(String path, String text) throws Exception {
        final Path file = _dir.resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
        return file;
    }

    @Test
    void archivesTheSystemWithItsDetailsScriptsJarsAndResources() throws Exception {
        write("conf/config.xml", "<model><systemDetails><name>old</name></systemDetails>"
                + "<xvms><xvm name=\"orders-1\"><provisioning><host>${HOST::.}</host></provisioning></xvm></xvms></model>");
        write("conf/logback.xml", LOGBACK);
        write("scripts/start.conscript", "launch the orders-1 xvm\n");
        write("res1/keep/readme.txt", "r");
        Files.createDirectories(_dir.resolve("res2"));
        final Path jar = write("lib/orders.jar", "jar");

        final RumiSystem system = new RumiSystem("orders");
        system.setConfDirectories(List.of(_dir.resolve("conf").toFile()));
        system.setScriptDirectories(List.of(_dir.resolve("scripts").toFile()));
        // res2 is empty and missing does not exist, so only res1's keep/readme.txt is expected
        // under resources; neither of the others causes a failure.
        system.setResourceDirectories(List.of(_dir.resolve("res2").toFile(), _dir.resolve("res1").toFile(), _dir.resolve("missing").toFile()));
        system.setJarFiles(List.of(jar.toFile()));
        final Model.SystemDetails details = new Model.SystemDetails();
        details.setName("orders");
        details.setDisplayName("Orders");
        details.setVersion("2.1");
        system.setSystemDetails(details);

        final File xar = XarPackager.archive(system, _dir.resolve("out").toFile());
        assertEquals("orders.xar", xar.getName());
        final File staged = _dir.resolve("extracted").toFile();
        XarPackager.extract(xar, staged, false);
        final String ddl = Files.readString(new File(staged, "config.xml").toPath());
        assertTrue(ddl.contains("${HOST::.}"), ddl);
        // The resolver returns each placeholder's default, so ${HOST::.} parses to the host ".".
        final Model model = DdlXMLParser.parse(new File(staged, "config.xml"), (key, def) -> def);
        assertEquals("Orders", model.getSystemDetails().getDisplayName());
        assertEquals("2.1", model.getSystemDetails().getVersion());
        assertEquals(".", model.getXvms().getXvm().get(0).getProvisioning().getHost());
        assertEquals(LOGBACK, Files.readString(new File(staged, "logback.xml").toPath()));
        assertTrue(new File(staged, "scripts/start.conscript").isFile());
        assertTrue(new File(staged, "jars/orders.jar").isFile());
        assertTrue(new File(staged, "resources/keep/readme.txt").isFile());

        // With only the empty res2 left, the archive must yield jars but no resources folder.
        system.setResourceDirectories(List.of(_dir.resolve("res2").toFile()));
        final File bare = _dir.resolve("bare").toFile();
        XarPackager.extract(XarPackager.archive(system, _dir.resolve("out").toFile()), bare, false);
        assertTrue(new File(bare, "jars/orders.jar").isFile());
        assertFalse(new File(bare, "resources").exists());
    }
}
