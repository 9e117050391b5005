package com.prilavia.ddl;

import com.prilavia.ddl.jaxb.FreeProperties;
import com.prilavia.ddl.jaxb.Model;
import com.prilavia.ddl.jaxb.XvmConfig;
import com.prilavia.util.UtlTailoring;
import com.prilavia.util.UtlTailoring.PropertySource;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Reads and writes the DDL, the document describing a system: its details, its environment and its
 * XVMs with their provisioning, admin, discovery and apps.
 * <p>
 * Besides the XML form, a model has a properties form, its DDL properties: every set value of the
 * model under its path of element names joined with dots, for example
 * <code>systemDetails.name</code> or <code>xvms.xvm.&lt;xvm&gt;.provisioning.host</code>. XVMs and apps
 * are keyed by name (<code>xvms.xvm.&lt;xvm&gt;.name=&lt;xvm&gt;</code>,
 * <code>xvms.xvm.&lt;xvm&gt;.apps.app.&lt;app&gt;.name=&lt;app&gt;</code>), and an env's properties follow
 * its path (<code>env.&lt;property&gt;</code>, <code>xvms.xvm.&lt;xvm&gt;.env.&lt;property&gt;</code>).
 */
public final class DdlXMLParser {

    /** The root element of a DDL document. */
    private static final String ROOT_ELEMENT = "model";
    /** The source key naming the only XVM a parsed model keeps. */
    private static final String TARGET_XVM_PROPERTY = "nv.ddl.targetxvm";
    /** The package of the model classes, whose fields make up the DDL properties. */
    private static final String MODEL_PACKAGE = Model.class.getPackageName();

    private static JAXBContext _context;

    private DdlXMLParser() {}

    private static synchronized JAXBContext context() throws JAXBException {
        if (_context == null) {
            _context = JAXBContext.newInstance(Model.class);
        }
        return _context;
    }

    /**
     * Parses a DDL file. The file's text has its <code>${name}</code> and <code>${name::default}</code>
     * placeholders substituted from the source before it is read. When the source gives
     * <code>nv.ddl.targetxvm</code>, the model keeps only the XVM of that name among its xvms.
     *
     * @param file the DDL file
     * @param source the values for the placeholders
     * @return the model
     * @throws IOException if the file cannot be read or is not a DDL document
     */
    public static final Model parse(final File file, final PropertySource source) throws IOException {
        final String text = UtlTailoring.substitute(Files.readString(file.toPath(), StandardCharsets.UTF_8), source);
        final Model model;
        try {
            model = (Model)context().createUnmarshaller().unmarshal(new StringReader(text));
        }
        catch (JAXBException e) {
            throw new IOException("failed to parse DDL '" + file + "': " + e, e);
        }
        final String targetXvm = source.getValue(TARGET_XVM_PROPERTY, null);
        if (targetXvm != null && model.getXvms() != null) {
            model.getXvms().getXvm().removeIf(xvm -> !targetXvm.equals(xvm.getName()));
        }
        return model;
    }

    /**
     * Writes a model as a DDL document.
     *
     * @param model the model
     * @param writer where to write
     * @throws IOException if the model cannot be written
     */
    public static final void toXml(final Model model, final Writer writer) throws IOException {
        try {
            final Marshaller marshaller = context().createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            marshaller.marshal(model, writer);
        }
        catch (JAXBException e) {
            throw new IOException("failed to write DDL: " + e, e);
        }
    }

    /**
     * Writes a model in XCS form: its DDL properties sorted by key, one <code>key=value</code> a line,
     * with values escaped as {@link Properties#load(java.io.Reader)} reads them.
     *
     * @param model the model
     * @param substitute whether the placeholders in the values are substituted from the source
     * @param source the values for the placeholders
     * @param writer where to write
     * @throws IOException if writing fails
     */
    public static final void toXcs(final Model model, final boolean substitute, final PropertySource source, final Writer writer) throws IOException {
        for (Map.Entry<Object, Object> entry : new TreeMap<Object, Object>(toDdlProperties(model)).entrySet()) {
            final String value = substitute ? UtlTailoring.substitute((String)entry.getValue(), source) : (String)entry.getValue();
            writer.write(entry.getKey() + "=" + escapeValue(value) + "\n");
        }
    }

    private static String escapeValue(final String value) {
        final StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case ' ': sb.append(i == 0 ? "\\ " : " "); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Gets a model's DDL properties: every set value of the model as a property; unset values give
     * no key.
     *
     * @param model the model
     * @return the properties
     */
    public static final Properties toDdlProperties(final Model model) {
        final Properties props = new Properties();
        addBeanProperties(model, "", props);
        return props;
    }

    private static void addBeanProperties(final Object bean, final String prefix, final Properties props) {
        if (bean instanceof FreeProperties) {
            for (Map.Entry<Object, Object> entry : unmarshalProperties((FreeProperties)bean).entrySet()) {
                props.setProperty(prefix + entry.getKey(), (String)entry.getValue());
            }
            return;
        }
        for (Field field : modelFields(bean.getClass())) {
            final Object value = read(field, bean);
            final String key = prefix + field.getName();
            if (value == null) {
                continue;
            }
            if (value instanceof List) {
                for (Object item : (List<?>)value) {
                    addBeanProperties(item, key + "." + read(field(item.getClass(), "name"), item) + ".", props);
                }
            }
            else if (isModelClass(value.getClass())) {
                addBeanProperties(value, key + ".", props);
            }
            else {
                props.setProperty(key, String.valueOf(value));
            }
        }
    }

    /**
     * Builds a model from its DDL properties.
     *
     * @param props the DDL properties
     * @param source when not null, the values for placeholders in the property values
     * @param strict whether a key that is not a DDL property fails; otherwise it is skipped
     * @return the model
     * @throws IllegalArgumentException for an unknown key when strict
     */
    public static final Model fromDdlProperties(final Properties props, final PropertySource source, final boolean strict) {
        final Set<String> used = new HashSet<String>();
        final Model model = new Model();
        fillBean(model, "", props, source, used);
        if (strict) {
            for (String key : new TreeSet<String>(props.stringPropertyNames())) {
                if (!used.contains(key)) {
                    throw new IllegalArgumentException("'" + key + "' is not a DDL property");
                }
            }
        }
        return model;
    }

    private static void fillBean(final Object bean, final String prefix, final Properties props, final PropertySource source, final Set<String> used) {
        if (bean instanceof FreeProperties) {
            final Properties values = new Properties();
            for (String key : props.stringPropertyNames()) {
                if (key.startsWith(prefix)) {
                    values.setProperty(key.substring(prefix.length()), value(props, key, source));
                    used.add(key);
                }
            }
            addProperties((FreeProperties)bean, values);
            return;
        }
        for (Field field : modelFields(bean.getClass())) {
            final String key = prefix + field.getName();
            if (List.class.isAssignableFrom(field.getType())) {
                final Class<?> itemType = (Class<?>)((ParameterizedType)field.getGenericType()).getActualTypeArguments()[0];
                @SuppressWarnings("unchecked")
                final List<Object> items = (List<Object>)read(field, bean);
                // An item is keyed by name: <key>.<name>.name=<name>.
                final Set<String> names = new TreeSet<String>();
                for (String name : props.stringPropertyNames()) {
                    if (name.equals(key + "." + props.getProperty(name) + ".name")) {
                        names.add(props.getProperty(name));
                    }
                }
                for (String name : names) {
                    final Object item = newInstance(itemType);
                    fillBean(item, key + "." + name + ".", props, source, used);
                    items.add(item);
                }
            }
            else if (isModelClass(field.getType())) {
                if (hasKeyUnder(props, key + ".")) {
                    final Object child = newInstance(field.getType());
                    fillBean(child, key + ".", props, source, used);
                    write(field, bean, child);
                }
            }
            else if (props.getProperty(key) != null) {
                final String value = value(props, key, source);
                write(field, bean, field.getType() == Boolean.class ? Boolean.valueOf(value) : value);
                used.add(key);
            }
        }
    }

    private static String value(final Properties props, final String key, final PropertySource source) {
        final String value = props.getProperty(key);
        return source == null ? value : UtlTailoring.substitute(value, source);
    }

    private static boolean hasKeyUnder(final Properties props, final String prefix) {
        for (String key : props.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isModelClass(final Class<?> type) {
        return type.getPackageName().equals(MODEL_PACKAGE);
    }

    private static List<Field> modelFields(final Class<?> type) {
        final List<Field> fields = new ArrayList<Field>();
        for (Class<?> c = type; c != null && isModelClass(c); c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static Field field(final Class<?> type, final String name) {
        for (Field field : modelFields(type)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalStateException(type.getName() + " has no '" + name + "'");
    }

    private static Object read(final Field field, final Object bean) {
        try {
            if (List.class.isAssignableFrom(field.getType()) && field.get(bean) == null) {
                field.set(bean, new ArrayList<Object>());
            }
            return field.get(bean);
        }
        catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(final Field field, final Object bean, final Object value) {
        try {
            field.set(bean, value);
        }
        catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object newInstance(final Class<?> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads an env's (or discovery properties') free elements as properties: each element name is a
     * property name, nested elements join with dots, the trimmed text of an element without child
     * elements is the value.
     *
     * @param env the env
     * @return the properties
     */
    public static final Properties unmarshalProperties(final FreeProperties env) {
        final Properties props = new Properties();
        for (Element element : env.getAny()) {
            collectProperties(element, "", props);
        }
        return props;
    }

    private static void collectProperties(final Element element, final String prefix, final Properties props) {
        final String name = prefix + elementName(element);
        final List<Element> children = childElements(element);
        if (children.isEmpty()) {
            props.setProperty(name, element.getTextContent().trim());
        }
        for (Element child : children) {
            collectProperties(child, name + ".", props);
        }
    }

    /**
     * Adds properties to an env (or discovery properties). A property already there, as one
     * element or as nested elements, gets the new value; any other is added as an element named
     * after the property.
     *
     * @param env the env
     * @param props the properties to add
     * @throws org.w3c.dom.DOMException if a property name is not an XML name
     */
    public static final void addProperties(final FreeProperties env, final Properties props) {
        for (String key : new TreeSet<String>(props.stringPropertyNames())) {
            final List<Element> existing = new ArrayList<Element>();
            findProperty(env.getAny(), key, existing);
            for (Element element : existing) {
                element.setTextContent(props.getProperty(key));
            }
            if (existing.isEmpty()) {
                final Document document = env.getAny().isEmpty() ? newDocument() : env.getAny().get(0).getOwnerDocument();
                final Element element = document.createElement(key);
                element.setTextContent(props.getProperty(key));
                env.getAny().add(element);
            }
        }
    }

    private static void findProperty(final List<Element> elements, final String key, final List<Element> found) {
        for (Element element : elements) {
            final String name = elementName(element);
            final List<Element> children = childElements(element);
            if (children.isEmpty() && key.equals(name)) {
                found.add(element);
            }
            else if (key.startsWith(name + ".")) {
                findProperty(children, key.substring(name.length() + 1), found);
            }
        }
    }

    private static String elementName(final Element element) {
        return element.getLocalName() != null ? element.getLocalName() : element.getNodeName();
    }

    private static List<Element> childElements(final Element element) {
        final List<Element> children = new ArrayList<Element>();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                children.add((Element)node);
            }
        }
        return children;
    }

    private static Document newDocument() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        }
        catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Appends the jvm params of a jvm element, split on white space and new lines, to a builder,
     * separated by single spaces.
     *
     * @param jvm the jvm element
     * @param sb the builder
     */
    public static final void parseAndAppendJvmParams(final XvmConfig.Provisioning.Jvm jvm, final StringBuilder sb) {
        if (jvm.getJvmParams() == null) {
            return;
        }
        for (String param : jvm.getJvmParams().trim().split("\\s+")) {
            if (param.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(param);
        }
    }

    /**
     * Rewrites the system details of a DDL file, leaving the rest of the document, placeholders
     * included, as it is. An XML file that is not a DDL document is left as it is.
     *
     * @param file the XML file
     * @param target the file to write, or null to rewrite the file in place
     * @param systemDetails the system details
     * @throws IOException if the file cannot be read, parsed or written
     */
    public static final void writeSystemDetails(final File file, final File target, final Model.SystemDetails systemDetails) throws IOException {
        try {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            final Document document = factory.newDocumentBuilder().parse(file);
            final Element root = document.getDocumentElement();
            if (!ROOT_ELEMENT.equals(elementName(root)) || root.getNamespaceURI() != null) {
                return;
            }
            final DocumentFragment fragment = document.createDocumentFragment();
            context().createMarshaller().marshal(new JAXBElement<Model.SystemDetails>(new QName("systemDetails"), Model.SystemDetails.class, systemDetails), fragment);
            final Node details = fragment.getFirstChild();
            final List<Element> children = childElements(root);
            final Node first = children.isEmpty() ? null : children.get(0);
            if (first != null && elementName((Element)first).equals("systemDetails")) {
                root.replaceChild(details, first);
            }
            else {
                // The system details come first in a DDL document, indented as the element they precede.
                final Node indent = first == null ? null : first.getPreviousSibling();
                root.insertBefore(details, first);
                if (indent instanceof Text) {
                    root.insertBefore(indent.cloneNode(false), first);
                }
            }
            document.setXmlStandalone(true);
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(target == null ? file : target));
        }
        catch (IOException e) {
            throw e;
        }
        catch (Exception e) {
            throw new IOException("failed to write system details to '" + file + "': " + e, e);
        }
    }
}
