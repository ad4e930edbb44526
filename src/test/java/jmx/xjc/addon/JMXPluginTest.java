/*
 * Tests an XJC plugin by running the XJC driver in the same JVM, with its output collected in a
 * shared log buffer that each test then inspects. The tests check that help output lists the
 * switch, that the namespaced example schema is refused without the switch, and that a plain
 * schema still compiles. The last test compiles the generated sources, loads them, and registers a
 * created object with the platform MBean server.
 */
package jmx.xjc.addon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.sun.tools.xjc.Driver;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JMXPluginTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Filled by xjc() and read by the assertions; JUnit creates a new instance per test, so each
     * test starts empty.
     */
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();

    private int xjc(String... args) throws Exception {
        // Autoflush makes the text visible in the log as soon as it is written.
        PrintStream out = new PrintStream(log, true), stdout = System.out;
        System.setOut(out); // XJC prints its help there
        try {
            return Driver.run(args, out, out);
        } finally {
            // Restoring in finally stops later output from landing in the log, even when XJC
            // throws.
            System.setOut(stdout);
        }
    }

    @Test
    public void helpListsTheSwitch() throws Exception {
        xjc("-help");
        assertTrue(log.toString().contains("  -Xinject-jmx-code: inject specified JMX Java code fragments"));
    }

    @Test
    public void schemaUsingTheNamespaceIsRefusedWithoutTheSwitch() throws Exception {
        assertNotEquals(0, xjc("-extension", "-d", tmp.getRoot().getPath(), "example/person.xsd"));
        assertTrue(log.toString().contains("requires the \"-Xinject-jmx-code\" switch"));
    }

    @Test
    public void plainSchemaIsCompiled() throws Exception {
        Path xsd = tmp.newFile("a.xsd").toPath();
        Files.writeString(xsd, "<schema xmlns='http://www.w3.org/2001/XMLSchema'><element name='a'/></schema>");
        assertEquals(0, xjc("-Xinject-jmx-code", "-d", tmp.getRoot().getPath(), xsd.toString()));
        // A schema without a target namespace is generated into XJC's default package "generated",
        // under the temporary root that is also the output directory.
        assertTrue(Files.readString(xsd.resolveSibling("generated/ObjectFactory.java")).contains("throws"));
    }

    @Test
    public void generatedObjectsRegisterAsMBeans() throws Exception {
        String dir = tmp.getRoot().getPath();
        // The log is passed as the failure message so XJC's errors appear in the report.
        assertEquals(log.toString(), 0, xjc("-extension", "-Xinject-jmx-code", "-d", dir, "example/person.xsd"));
        // The generated sources are compiled against the test classpath into the same temporary
        // root, which the class loader below reads.
        String[] javac = Stream.concat(Stream.of("-cp", System.getProperty("java.class.path"), "-d", dir),
                Files.walk(tmp.getRoot().toPath()).map(Object::toString).filter(f -> f.endsWith(".java")))
                .toArray(String[]::new);
        // Null streams make javac use the standard ones; zero means it compiled without errors.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, javac));

        ClassLoader loader = new URLClassLoader(new URL[] {tmp.getRoot().toURI().toURL()}, getClass().getClassLoader());
        Class<?> factory = loader.loadClass("example.ObjectFactory");
        Object person = factory.getMethod("createPerson").invoke(factory.getConstructor().newInstance());
        person.getClass().getMethod("setName", String.class).invoke(person, "Ann");
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName("example:type=Person");
        // Registration succeeds only for a compliant MBean, and "Name" is read back through the
        // attribute that setName filled.
        server.registerMBean(person, name);
        assertEquals("Ann", server.getAttribute(name, "Name"));
    }
}
