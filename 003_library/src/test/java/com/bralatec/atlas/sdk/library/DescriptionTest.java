/*
 * Tests how the container factory finds and reads ATLAS XML descriptions. It covers descriptions
 * reached from a directory, file or jar URL, from an ATLAS folder beside the calling code's root
 * when no argument is given, and from system properties, plus header reading through
 * AtlasDescriptionReader. The helper desc writes a minimal description holding a long value Own=42
 * under Core/Configuration. The helper check asserts the started container's name, version and
 * that value, then closes the container. Properties that tests set are cleared after each test, so
 * the next one searches the default places.
 */
package com.bralatec.atlas.sdk.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bralatec.atlas.sdk.iface.AtlasDescriptionInfo;
import com.bralatec.atlas.sdk.iface.AtlasDescriptionReader;
import com.bralatec.atlas.sdk.iface.AtlasException;
import com.bralatec.atlas.sdk.iface.Version;
import com.bralatec.atlas.sdk.iface.containers.Container;
import com.bralatec.atlas.sdk.iface.containers.ContainerType;
import com.bralatec.atlas.sdk.iface.containers.ContainersFactory;
import com.bralatec.atlas.sdk.iface.containers.ContainersFactoryCreator;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import javax.tools.ToolProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DescriptionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ContainersFactory factory;

    @Before
    public void setUp() throws Exception {
        factory = ContainersFactoryCreator.createFactory();
    }

    @After
    public void clearProperties() {
        // All three properties are cleared even when a test failed partway, so one test's lookup
        // settings cannot steer another's.
        for (String p : new String[] {"atlas.description_dir", "atlas.description_dir.Dsc6", "atlas.description_disabled.Dsc6"})
            System.clearProperty(p);
    }

    /** Writes a description of an application (or of a library, root "Library") into dir. */
    private static File desc(File dir, String root, String name, String version) throws Exception {
        // mkdirs lets callers pass a folder that does not exist yet, such as root/ATLAS.
        dir.mkdirs();
        File f = new File(dir, name + ".xml");
        Files.writeString(f.toPath(), "<" + root + " name=\"" + name + "\"><about version=\"" + version + "\"/>"
                + "<group name=\"Core\"><group name=\"Configuration\">"
                + "<value name=\"Own\" type=\"long\">42</value></group></group></" + root + ">");
        return f;
    }

    /** Checks what the started container got from its description, then closes it. */
    private static void check(Container c, String name, String version) throws Exception {
        try {
            assertEquals(name, c.getContainerInfo().getName());
            assertEquals(version, c.getContainerInfo().getVersion().toString());
            // Own is declared long but read with getInt; 42 fits either way.
            assertEquals(42, c.getMIB().getGroup("Core").getGroup("Configuration").getVariable("Own").readValue().getInt());
        } finally {
            c.close();
        }
    }

    /** Jars the files under dir, in path order, as a jar of its own classes and ATLAS/ folder. */
    private static File jar(File dir, File jar) throws Exception {
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            // Sorting the walked paths puts ATLAS/ADscLib.xml before ATLAS/Dsc3.xml, so the entry
            // order the jar test depends on does not vary with the file system's listing order.
            for (File f : Files.walk(dir.toPath()).sorted().map(p -> p.toFile()).filter(File::isFile).toArray(File[]::new)) {
                // Entry names are relative to dir and use '/' whatever the platform separator is,
                // for example ATLAS/Dsc3.xml.
                out.putNextEntry(new JarEntry(dir.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/')));
                out.write(Files.readAllBytes(f.toPath()));
            }
        }
        return jar;
    }

    @Test
    public void urlOfDirectoryFileOrJar() throws Exception {
        File dir = tmp.newFolder();
        desc(dir, "component", "Dsc1", "1.0");
        // For a directory URL, the description found inside it (Dsc1, version 1.0) decides the
        // name and version.
        check(factory.createContainer(dir.toURI().toURL()), "Dsc1", "1.0.0.0");
        URL file = desc(tmp.newFolder(), "ServiceEnabler", "Dsc2", "1.2").toURI().toURL();
        // For a file URL, the file's own name and version (Dsc2, 1.2) are used, not the "Other"
        // and 1.0 passed in.
        check(factory.createContainer(ContainerType.containerApplication, "Other", new Version(1, 0), file), "Dsc2", "1.2.0.0");
        // the library's entry comes first in the jar: the main description is the first that is not a library
        File atlas = tmp.newFolder("j", "ATLAS");
        desc(atlas, "Library", "ADscLib", "2.1.3.4");
        desc(atlas, "component", "Dsc3", "1.3");
        // The URL has the form jar:file:.../d.jar!/ATLAS and points at the folder inside the jar.
        URL jar = new URL("jar:" + jar(atlas.getParentFile(), tmp.newFile("d.jar")).toURI() + "!/ATLAS");
        check(factory.createContainer(jar), "Dsc3", "1.3.0.0");
        // The reader is closed first; its library list is still read afterwards and gives
        // ADscLib's version.
        ContainersFactoryImpl.v3xmlReader reader = new ContainersFactoryImpl.v3xmlReader(jar);
        reader.close();
        assertEquals("2.1.3.4", reader.getLibraries().get("ADscLib").getVersion().toString());
    }

    @Test
    public void noArgumentFindsAtlasBesideTheCallersCodeRoot() throws Exception {
        File root = tmp.newFolder();
        File src = new File(root, "dsc/Caller.java");
        src.getParentFile().mkdirs();
        Files.writeString(src.toPath(), "package dsc; public class Caller implements java.util.concurrent.Callable<Object> {"
                + " public Object call() throws Exception {"
                + " return com.bralatec.atlas.sdk.iface.containers.ContainersFactoryCreator.createFactory().createContainer(); } }");
        // cp is the location of the interface classes, so the generated Caller can compile against
        // ContainersFactoryCreator.
        String cp = new File(ContainersFactory.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", root.getPath(), "-cp", cp, src.getPath()));
        // Only the class file stays under root, so the later jar holds dsc/Caller.class and the
        // ATLAS folder.
        src.delete();
        desc(new File(root, "ATLAS"), "component", "Dsc4", "1.4");
        // Caller is loaded from root, which is its code root, and ATLAS/Dsc4.xml beside it is
        // found.
        check(call(root), "Dsc4", "1.4.0.0");
        // Dsc4 is removed so that the jar built next holds only the Dsc5 description.
        new File(root, "ATLAS/Dsc4.xml").delete();
        desc(new File(root, "ATLAS"), "component", "Dsc5", "1.5");
        check(call(jar(root, tmp.newFile("c.jar"))), "Dsc5", "1.5.0.0");
        // the nearest caller's code root has no ATLAS folder: the search goes on to the next caller's
        File outer = new File(root, "dsc/Outer.java");
        Files.writeString(outer.toPath(), "package dsc; public class Outer implements java.util.concurrent.Callable<Object> {"
                + " public Object call() throws Exception { return new Caller().call(); } }");
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", root.getPath(), "-cp", cp + File.pathSeparator + root.getPath(), outer.getPath()));
        outer.delete();
        File inner = tmp.newFolder();
        new File(inner, "dsc").mkdirs();
        // After the move, root holds Outer and ATLAS while inner holds only Caller, so the nearest
        // caller's root has no ATLAS folder.
        Files.move(new File(root, "dsc/Caller.class").toPath(), new File(inner, "dsc/Caller.class").toPath());
        // Outer comes from root and Caller from inner; the description found is Dsc5, beside
        // Outer.
        check(call("dsc.Outer", root.toURI().toURL(), inner.toURI().toURL()), "Dsc5", "1.5.0.0");
    }

    private static Container call(File codeRoot) throws Exception {
        return call("dsc.Caller", codeRoot.toURI().toURL());
    }

    private static Container call(String className, URL... codeRoots) throws Exception {
        // The test's loader is the parent, so the compiled classes share the Container type the
        // test casts to; the loader is closed only after call has returned the container.
        try (URLClassLoader l = new URLClassLoader(codeRoots, DescriptionTest.class.getClassLoader())) {
            return (Container) ((Callable<?>) l.loadClass(className).getConstructor().newInstance()).call();
        }
    }

    @Test
    public void propertiesPointElsewhereOrTurnDescriptionsOff() throws Exception {
        File dir = tmp.newFolder();
        desc(dir, "component", "Dsc6", "2.6");
        // The per-name property points at the folder holding Dsc6, while the general one points at
        // an empty folder.
        System.setProperty("atlas.description_dir.Dsc6", dir.getPath());
        System.setProperty("atlas.description_dir", tmp.newFolder().getPath());
        check(factory.createContainer(ContainerType.containerApplication, "Dsc6", new Version(1, 0)), "Dsc6", "2.6.0.0");
        System.setProperty("atlas.description_disabled.Dsc6", "");
        Container c = factory.createContainer(ContainerType.containerApplication, "Dsc6", new Version(1, 0));
        try {
            assertEquals("1.0.0.0", c.getContainerInfo().getVersion().toString());
        } finally {
            c.close();
        }
    }

    @Test
    public void brokenOrMissingDescriptionIsRefused() throws Exception {
        File dir = tmp.newFolder();
        // The file is overwritten with an int value whose text "no" cannot be parsed, so starting
        // must fail while processing the description.
        Files.writeString(desc(dir, "component", "Dsc7", "1.0").toPath(),
                "<component name=\"Dsc7\"><about version=\"1.0\"/><value name=\"x\" type=\"int\">no</value></component>");
        try {
            factory.createContainer(dir.toURI().toURL()).close();
            fail("broken description accepted");
        } catch (AtlasException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("processing ATLAS description"));
        }
        // A fresh folder holds no description, and the error message must name the URL that was
        // searched.
        URL empty = tmp.newFolder().toURI().toURL();
        try {
            factory.createContainer(empty).close();
            fail("no description, yet a container");
        } catch (AtlasException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("ATLAS description not found in '" + empty + "'"));
        }
    }

    @Test
    public void readerGivesTypeNameAndVersionAndRefusesIncompleteHeaders() throws Exception {
        AtlasDescriptionReader reader = AtlasDescriptionReader.createInstance();
        // A root element of BusinessProcess is reported as containerBP.
        AtlasDescriptionInfo info = reader.readInfo(desc(tmp.newFolder(), "BusinessProcess", "Dsc8", "3.1"));
        assertEquals(ContainerType.containerBP, info.getType());
        assertEquals("Dsc8", info.getName());
        assertEquals("3.1.0.0", info.getVersion().toString());
        // One header lacks the name and the other lacks the about version; readInfo must throw for
        // each.
        for (String bad : new String[] {"<component><about version=\"1.0\"/></component>", "<component name=\"Dsc8\"></component>"}) {
            File f = tmp.newFile();
            Files.writeString(f.toPath(), bad);
            try {
                reader.readInfo(f);
                fail("accepted " + bad);
            } catch (AtlasException ex) {
            }
        }
    }
}
