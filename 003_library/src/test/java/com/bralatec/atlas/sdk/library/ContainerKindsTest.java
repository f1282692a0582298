/*
 * Creates containers through ContainersFactory and checks what each one writes on the agent. It
 * covers home path prefixes by type, configuration copied from the older minor version, the
 * artifacts layout, session children and their parents, marshaling and demarshaling, session data
 * strings carrying a log level, libraries under an application's @libs group, and a home path
 * whose service cannot be built. Each test seeds or reads agent paths directly through a
 * LocalClient and compares them with what the container API reports. Several containers are closed
 * twice to show that a second close is accepted.
 */
package com.bralatec.atlas.sdk.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bralatec.atlas.sdk.iface.AtlasException;
import com.bralatec.atlas.sdk.iface.Version;
import com.bralatec.atlas.sdk.iface.containers.Container;
import com.bralatec.atlas.sdk.iface.containers.Container2;
import com.bralatec.atlas.sdk.iface.containers.ContainerInfo;
import com.bralatec.atlas.sdk.iface.containers.ContainerType;
import com.bralatec.atlas.sdk.iface.containers.ContainersFactory;
import com.bralatec.atlas.sdk.iface.containers.ContainersFactoryCreator;
import com.bralatec.atlas.sdk.iface.containers.ContainersManager;
import com.bralatec.atlas.sdk.iface.containers.SLContainer;
import com.bralatec.atlas.sdk.iface.containers.SessionDataManager;
import com.bralatec.atlas.sdk.iface.containers.SessionDataManagerCreator;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import ru.bralatec.mibsdk.local.LocalClient;
import ru.bralatec.mibsdk.local.MibContainer2;

public class ContainerKindsTest {

    /**
     * Reads and writes agent paths directly, without going through any container.
     */
    private final LocalClient agent = new MibContainer2().getLocalClient();

    private static ContainersFactory factory() throws AtlasException {
        return ContainersFactoryCreator.createFactory();
    }

    private static Container app(String name) throws AtlasException {
        return factory().createContainer(ContainerType.containerApplication, name, new Version(1, 0, 0, 0));
    }

    @Test
    public void eachTypeStartsOnItsHomePath() throws Exception {
        // Pairs each ContainerType constant name with its home path prefix; version 1.2 gives a
        // path such as /BA_KndT_v1.2/.
        String[][] kinds = {{"containerApplication", "CMP_"}, {"containerBA", "BA_"}, {"containerBP", "BP_"},
            {"containerSA", "SA_"}, {"containerSE", "SE_"}, {"containerPortlet", "PT_"}};
        for (String[] kind : kinds) {
            ContainerType type = ContainerType.valueOf(kind[0]);
            // the second start finds the home path released by the first close
            for (int i = 0; i < 2; i++) {
                Container c = factory().createContainer(type, "KndT", new Version(1, 2, 0, 0));
                try {
                    ContainerInfo info = c.getContainerInfo();
                    assertEquals(type, info.getType());
                    assertEquals("KndT", info.getName());
                    assertEquals("1.2.0.0", info.getVersion().toString());
                    assertFalse(info.getId().isEmpty());
                    // The version the container reports is also stored under About/Version at its
                    // home path, which keeps only major.minor.
                    assertEquals("1.2.0.0", agent.getStringValue("/" + kind[1] + "KndT_v1.2/About/Version", null));
                } finally {
                    // Closing twice must not throw.
                    c.close();
                    c.close();
                }
            }
        }
    }

    @Test
    public void configurationIsCopiedFromTheOlderMinorVersion() throws Exception {
        // Each row holds the type, the home path up to the minor number, and where Configuration
        // sits; SE and SA keep it under Core.
        String[][] kinds = {{"containerBP", "/BP_KndC_v1.", "Configuration/"},
            {"containerSE", "/SE_KndC_v1.", "Core/Configuration/"}, {"containerSA", "/SA_KndC_v1.", "Core/Configuration/"}};
        for (String[] kind : kinds) {
            ContainerType type = ContainerType.valueOf(kind[0]);
            Container old = factory().createContainer(type, "KndC", new Version(1, 0, 0, 0));
            try {
                // Written while minor 0 is open, then closed before minor 1 starts.
                agent.setStringValue(kind[1] + "0/" + kind[2] + "Greeting", "hello", null);
            } finally {
                old.close();
            }
            Container c = factory().createContainer(type, "KndC", new Version(1, 1, 0, 0));
            try {
                // Minor 1 finds the value copied from minor 0; the test never wrote it there.
                assertEquals("hello", agent.getStringValue(kind[1] + "1/" + kind[2] + "Greeting", null));
            } finally {
                c.close();
            }
        }
        // an existing but empty configuration group at minor 0 ends the search there
        agent.createGroup("/SE_KndE_v1.0/Core/Configuration/");
        // This start only has to succeed; nothing about the copy is asserted.
        factory().createContainer(ContainerType.containerSE, "KndE", new Version(1, 1, 0, 0)).close();
    }

    @Test
    public void artifactsLayoutTakesTheSameVersionsConfiguration() throws Exception {
        app("KndV").close(); // names the application the artifacts live under, if none did yet
        Container old = factory().createContainer(ContainerType.containerSE, "KndV", new Version(1, 0, 0, 0));
        try {
            agent.setStringValue("/SE_KndV_v1.0/Core/Configuration/Greeting", "hello", null);
            agent.setStringValue("/SE_KndV_v1.0/Core/Note", "kept", null);
        } finally {
            old.close();
        }
        // The artifacts home sits in the @artifacts group under the application container name,
        // not at the agent root.
        String home = Utils.getApplicationContainerName() + "@artifacts/SE_KndV_v1.0/";
        agent.createGroup(home + "Core/Note/"); // Note cannot be copied there
        // The agent version and the property are changed for this one start and restored in
        // finally, so other tests see the usual values.
        String agentVersion = Utils.getAgentVersion();
        Utils.setAgentVersion("3.0.0.0"); // newer than 2.6.10.103 though its minor part is lower
        // Set together with the newer agent version, this property makes the next start use the
        // artifacts home checked below.
        System.setProperty("atlas.artifacts", "true");
        try {
            factory().createContainer(ContainerType.containerSE, "KndV", new Version(1, 0, 0, 0)).close();
            assertEquals("1.0.0.0", agent.getStringValue(home + "About/Version", null));
            assertEquals("hello", agent.getStringValue(home + "Core/Configuration/Greeting", null));
            // an item failed to copy: the old group stays
            assertEquals("kept", agent.getStringValue("/SE_KndV_v1.0/Core/Note", null));
        } finally {
            System.clearProperty("atlas.artifacts");
            Utils.setAgentVersion(agentVersion);
        }
    }

    @Test
    public void sessionChildrenShareTheParentsConnection() throws Exception {
        Container app = app("KndS");
        // With no argument, createContainer gives a generated, non-empty session id;
        // fresh.createContainer makes a child of that session.
        Container fresh = app.createContainer();
        Container child = fresh.createContainer();
        try {
            Container named = app.createContainer("KndS-1");
            // Given a container, createContainer builds its child, which takes the same session id
            // and has it as parent.
            Container grand = app.createContainer(named);
            assertFalse(fresh.getContainerInfo().getSessionId().isEmpty());
            assertEquals("KndS-1", named.getContainerInfo().getSessionId());
            assertEquals("KndS-1", grand.getContainerInfo().getSessionId());
            assertEquals(app.getContainerInfo().getId(), named.getContainerInfo().getParentId());
            assertEquals(named.getContainerInfo().getId(), grand.getContainerInfo().getParentId());
            // The application and its grandchild use the very same connection object, compared by
            // identity.
            assertSame(((Container2) app).getMibSdkConnection(), ((Container2) grand).getMibSdkConnection());
            ContainersManager manager = ((Container2) app).getFactory().getContainersManager();
            // The manager maps each child back to the container that created it.
            assertSame(app, manager.findParentContainer(fresh));
            assertSame(named, manager.findParentContainer(grand));
        } finally {
            app.close(); // with its children still open
            app.close();
            // Children closed after their parent must not throw.
            fresh.close();
            child.close();
        }
    }

    @Test
    public void demarshaledContainerContinuesTheMarshaledOne() throws Exception {
        Container sender = app("KndM");
        Container receiver = app("KndR");
        try {
            Container sent = sender.createContainer("KndM-1");
            // The received container has the receiver's type, name and version, while its session
            // id and parent fields come from the marshaled string.
            ContainerInfo got = receiver.demarshAndCreateContainer(sent.Marshaling()).getContainerInfo();
            assertEquals(ContainerType.containerApplication, got.getType());
            assertEquals("KndR", got.getName());
            assertEquals("1.0.0.0", got.getVersion().toString());
            assertEquals("KndM-1", got.getSessionId());
            assertEquals("KndM", got.getParentName());
            assertEquals("1.0.0.0", got.getParentVersion().toString());
            assertEquals(sent.getContainerInfo().getId(), got.getParentId());
        } finally {
            sender.close();
            receiver.close();
        }
    }

    @Test
    public void stringThatIsNoContainerIsRefused() throws Exception {
        Container app = app("KndX");
        try {
            // An arbitrary string must be refused with an AtlasException whose message names the
            // demarshaling failure.
            app.demarshAndCreateContainer("not a container");
            fail("no exception");
        } catch (AtlasException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("Can't demarsh container"));
        } finally {
            app.close();
        }
    }

    @Test
    public void sessionDataCarriesTheLogLevel() throws Exception {
        SessionDataManager data = SessionDataManagerCreator.getOne();
        Container bp = factory().createContainer(ContainerType.containerBP, "KndD", new Version(1, 0, 0, 0));
        try {
            // Each call returns a new string, so s is reassigned; setting LOG_LEVEL_KEY twice
            // replaces its value, leaving two keys: colour and the log level at "4".
            String s = data.createOrUpdateKeyValue(bp.createContainer("KndD-1").Marshaling(), "colour", "red");
            s = data.createOrUpdateKeyValue(s, SessionDataManager.LOG_LEVEL_KEY, "1");
            s = data.createOrUpdateKeyValue(s, SessionDataManager.LOG_LEVEL_KEY, "4");
            assertEquals("red", data.getValueOfKey(s, "colour"));
            assertEquals(2, data.getKeysValues(s).size());
            // deleteKeyValue returns a string without the key, so reading colour from it gives
            // null.
            assertNull(data.getValueOfKey(data.deleteKeyValue(s, "colour"), "colour"));
            // a debug message: off at the container's own level, on at the level the string carries
            agent.setShortValue("/BP_KndD_v1.0/@trace/s@KndD/@t77", (byte) 4, null);
            assertFalse(bp.getTrace().TraceEnabled(77, "KndD"));
            // The container demarshaled from s takes level 4 from the string, which enables trace
            // 77.
            assertTrue(bp.demarshAndCreateContainer(s).getTrace().TraceEnabled(77, "KndD"));
        } finally {
            bp.close();
        }
    }

    @Test
    public void libraryStartsUnderTheApplicationsLibs() throws Exception {
        // The directory holds app.xml and lib.xml, and the application container is built from the
        // directory's URL.
        File dir = Files.createTempDirectory("knd").toFile();
        Files.writeString(new File(dir, "app.xml").toPath(), "<component name=\"KndA\"><about version=\"1.0\"/></component>");
        Files.writeString(new File(dir, "lib.xml").toPath(), "<Library name=\"KndLib\"><about version=\"2.3.4.5\"/></Library>");
        Container app = factory().createContainer(dir.toURI().toURL());
        try {
            SLContainer lib = app.createSLContainer();
            lib.init("KndLib", new Version(2, 3, 0, 0));
            ContainerInfo info = lib.getContainerInfo();
            assertEquals(ContainerType.containerSL, info.getType());
            assertEquals("KndLib", info.getName());
            assertEquals("2.3.4.5", info.getVersion().toString());
            assertEquals(app.getContainerInfo().getId(), info.getParentId());
            assertEquals("2.3.4.5", agent.getStringValue("/CMP_KndA_v1.0/@libs/LIB_KndLib_v2.3/About/Version", null));
            // A session container made from the library has the library as its parent.
            SLContainer session = lib.createSessionContainer("KndA-1");
            assertEquals("KndA-1", session.getContainerInfo().getSessionId());
            assertEquals(info.getId(), session.getContainerInfo().getParentId());
            session.close();
            lib.close();
            lib.close();
        } finally {
            app.close();
            // The files are removed first because File.delete removes only an empty directory.
            for (File f : dir.listFiles()) {
                f.delete();
            }
            dir.delete();
        }
    }

    @Test
    public void homePathWhoseServiceCannotBeBuiltIsNotReportedAttached() throws Exception {
        // The cast gives access to the container's MibConnection and MibContainer.
        GenericContainer app = (GenericContainer) app("KndH");
        try {
            MibConnection connection = app.getMibConnection();
            // an empty home path has no component name, so its service container cannot be built
            assertFalse(connection.getContainer(app.getMibContainer(), "", new Version(1, 0, 0, 0), ContainerType.containerSL).getSecond());
            connection.release(app.getMibContainer());
        } finally {
            app.close();
        }
    }
}
