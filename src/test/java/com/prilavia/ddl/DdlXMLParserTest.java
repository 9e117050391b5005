/*
 * Tests DdlXMLParser on one two-XVM model. It parses a file whose ${...} placeholders resolve from
 * a PropertySource, narrows the model to one XVM, flattens it into dotted DDL properties and
 * rebuilds it, writes XML and XCS, and merges properties into env and discovery-descriptor
 * property sets. Each test writes its text through parse into the per-test temp directory, so the
 * constant DDL is the only input the tests share.
 */
package com.prilavia.ddl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prilavia.ddl.jaxb.DiscoveryDescriptor;
import com.prilavia.ddl.jaxb.Model;
import com.prilavia.ddl.jaxb.XvmConfigList.Xvm;
import com.prilavia.util.UtlTailoring.PropertySource;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DdlXMLParserTest {

    /**
     * ${REGION::emea} carries a default after the double colon, so it resolves even without
     * REGION, while ${XVM_ROOT} has none and makes a source lacking it fail the parse. The nested
     * nv/trace element flattens to nv.trace, the jvmParams text spreads its flags over lines and
     * runs of spaces, and orders-2 is the only xvm that sets enabled.
     */
    static final String DDL = "<model>\n"
            + "  <systemDetails><name>orders</name><version>1.0</version></systemDetails>\n"
            + "  <env><nv><trace>info</trace></nv><orders.region>${REGION::emea}</orders.region></env>\n"
            + "  <xvms>\n"
            + "    <xvm name=\"orders-1\">\n"
            + "      <env><orders.role>primary</orders.role></env>\n"
            + "      <provisioning><host>.</host><rootDirectory>${XVM_ROOT}</rootDirectory>\n"
            + "        <jvm><jvmParams>\n  -Xms256m\n  -Xmx512m  -Dx=1\n</jvmParams></jvm></provisioning>\n"
            + "      <apps><app name=\"processor\"/><app name=\"gateway\"/></apps>\n"
            + "    </xvm>\n"
            + "    <xvm name=\"orders-2\" enabled=\"false\"><provisioning><host>box2</host></provisioning></xvm>\n"
            + "  </xvms>\n"
            + "</model>\n";

    /**
     * JUnit makes a fresh directory for each test, so the config.xml that parse rewrites never
     * carries over between tests.
     */
    @TempDir
    Path _dir;

    /**
     * Reads the arguments as key, value pairs, so an odd count throws on the missing value.
     * Lookups go to the Properties, so an absent key yields null, which the parser treats as
     * unresolved unless the placeholder has a default.
     */
    static PropertySource source(String... keyValues) {
        final Properties props = new Properties();
        for (int i = 0; i < keyValues.length; i += 2) {
            props.setProperty(keyValues[i], keyValues[i + 1]);
        }
        return props::getProperty;
    }

    Model parse(String text, PropertySource source) throws Exception {
        final File file = _dir.resolve("config.xml").toFile();
        Files.writeString(file.toPath(), text);
        return DdlXMLParser.parse(file, source);
    }

    static List<String> names(Model model) {
        final List<String> names = new ArrayList<String>();
        for (Xvm xvm : model.getXvms().getXvm()) {
            names.add(xvm.getName());
        }
        return names;
    }

    @Test
    void parsesWithSubstitutionAndKeepsOnlyTheTargetXvm() throws Exception {
        // With no nv.ddl.targetxvm in the source, both xvms stay, in document order.
        final Model model = parse(DDL, source("XVM_ROOT", "/opt/rumi"));
        assertEquals(List.of("orders-1", "orders-2"), names(model));
        final Xvm first = model.getXvms().getXvm().get(0);
        assertEquals("/opt/rumi", first.getProvisioning().getRootDirectory());
        assertEquals("emea", DdlXMLParser.unmarshalProperties(model.getEnv()).getProperty("orders.region"));
        assertEquals("info", DdlXMLParser.unmarshalProperties(model.getEnv()).getProperty("nv.trace"));
        assertEquals("processor", first.getApps().getApp().get(0).getName());
        assertTrue(first.isEnabled());
        assertFalse(model.getXvms().getXvm().get(1).isEnabled());
        // A provisioning flag absent from the XML stays null, unlike enabled, which reads true
        // when absent.
        assertNull(first.getProvisioning().isQualifyPathsWithSystem());
        final StringBuilder params = new StringBuilder();
        // Line breaks and repeated spaces in the jvmParams text collapse to single spaces, and the
        // ends are trimmed.
        DdlXMLParser.parseAndAppendJvmParams(first.getProvisioning().getJvm(), params);
        assertEquals("-Xms256m -Xmx512m -Dx=1", params.toString());

        // nv.ddl.targetxvm keeps only the named xvm, and REGION now overrides the emea default.
        final Model targeted = parse(DDL, source("XVM_ROOT", "/opt/rumi", "REGION", "apac", "nv.ddl.targetxvm", "orders-2"));
        assertEquals(List.of("orders-2"), names(targeted));
        assertEquals("apac", DdlXMLParser.unmarshalProperties(targeted.getEnv()).getProperty("orders.region"));
        final IllegalArgumentException unresolved = assertThrows(IllegalArgumentException.class, () -> parse(DDL, source()));
        assertTrue(unresolved.getMessage().contains("XVM_ROOT"));
    }

    @Test
    void roundTripsThroughDdlPropertiesXmlAndXcs() throws Exception {
        final Model model = parse(DDL, source("XVM_ROOT", "/opt/rumi"));
        // Each xvm and app is keyed by its name attribute. enabled appears only for the xvm that
        // set it false, and unset elements such as displayName produce no key, which is what lets
        // the round trip below compare equal.
        final Properties props = DdlXMLParser.toDdlProperties(model);
        assertEquals(".", props.getProperty("xvms.xvm.orders-1.provisioning.host"));
        assertEquals("primary", props.getProperty("xvms.xvm.orders-1.env.orders.role"));
        assertEquals("gateway", props.getProperty("xvms.xvm.orders-1.apps.app.gateway.name"));
        assertEquals("false", props.getProperty("xvms.xvm.orders-2.enabled"));
        assertFalse(props.containsKey("xvms.xvm.orders-1.enabled"));
        assertFalse(props.containsKey("systemDetails.displayName"));

        // Rebuilding with no source and strict set must give back the same properties, and the
        // absent enabled key must come back as true.
        final Model back = DdlXMLParser.fromDdlProperties(props, null, true);
        assertEquals(props, DdlXMLParser.toDdlProperties(back));
        assertTrue(back.getXvms().getXvm().get(0).isEnabled());
        final StringWriter xml = new StringWriter();
        DdlXMLParser.toXml(back, xml);
        // The XML written from the rebuilt model parses back to the same properties, closing the
        // loop from file to properties, model, XML and file again.
        assertEquals(props, DdlXMLParser.toDdlProperties(parse(xml.toString(), source())));

        // a key that is not a DDL property fails only when strict; a source resolves placeholders
        final Properties extra = new Properties();
        extra.putAll(props);
        extra.setProperty("xvms.xvm.orders-3.provisioning.host", "box3");
        extra.setProperty("systemDetails.displayName", "${TITLE}");
        assertThrows(IllegalArgumentException.class, () -> DdlXMLParser.fromDdlProperties(extra, null, true));
        // Lenient mode drops the orders-3 key, leaving the two known xvms, and the source resolves
        // ${TITLE} in displayName.
        final Model lenient = DdlXMLParser.fromDdlProperties(extra, source("TITLE", "Orders"), false);
        assertEquals(List.of("orders-1", "orders-2"), names(lenient));
        assertEquals("Orders", lenient.getSystemDetails().getDisplayName());

        // XCS: the DDL properties, with placeholders resolved when asked
        final Properties added = new Properties();
        // The backslash and newline check that the XCS output escapes values so that
        // Properties.load reads them back unchanged.
        added.setProperty("orders.path", "C:\\data\n${REGION}");
        DdlXMLParser.addProperties(back.getEnv(), added);
        final StringWriter xcs = new StringWriter();
        // With resolve set, ${REGION} is replaced from the source, and the model-level env entry
        // reads back under the key env.orders.path.
        DdlXMLParser.toXcs(back, true, source("REGION", "emea"), xcs);
        final Properties read = new Properties();
        read.load(new StringReader(xcs.toString()));
        assertEquals("C:\\data\nemea", read.getProperty("env.orders.path"));
        // Restoring the raw value shows the XCS holds exactly the DDL properties, with no extra or
        // missing keys.
        read.setProperty("env.orders.path", "C:\\data\n${REGION}");
        assertEquals(DdlXMLParser.toDdlProperties(back), read);
        final StringWriter raw = new StringWriter();
        // Without resolve, the placeholder is written as is, so an empty source does not fail the
        // write.
        DdlXMLParser.toXcs(back, false, source(), raw);
        assertTrue(raw.toString().contains("${REGION}"));
    }

    @Test
    void addsOrReplacesEnvProperties() throws Exception {
        final Model model = parse(DDL, source("XVM_ROOT", "/opt/rumi"));
        final Properties updated = new Properties();
        updated.setProperty("nv.trace", "debug");
        updated.setProperty("nv.discovery.descriptor", "file:///tmp/discovery");
        // nv.trace is replaced and nv.discovery.descriptor is added while orders.region is
        // untouched, which gives three entries.
        DdlXMLParser.addProperties(model.getEnv(), updated);
        final Properties env = DdlXMLParser.unmarshalProperties(model.getEnv());
        assertEquals("debug", env.getProperty("nv.trace"));
        assertEquals("file:///tmp/discovery", env.getProperty("nv.discovery.descriptor"));
        assertEquals(3, env.size());
        // Checks element order after the merge: the nested nv group is still the first env
        // element.
        assertEquals("nv", model.getEnv().getAny().get(0).getTagName());

        // addProperties and unmarshalProperties also accept a discovery descriptor's property set,
        // and starting from empty the result equals exactly what was added.
        final DiscoveryDescriptor.Properties discovery = new DiscoveryDescriptor.Properties();
        DdlXMLParser.addProperties(discovery, updated);
        assertEquals(updated, DdlXMLParser.unmarshalProperties(discovery));
    }
}
