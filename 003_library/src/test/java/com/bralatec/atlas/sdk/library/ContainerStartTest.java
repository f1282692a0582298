/*
 * Tests that the container factory starts an application container both without
 * (createContainerWOXML) and with (createContainer) a description lookup. For each, it checks the
 * name and version the container reports, and reads the same version through a second local client
 * under the agent's component path. After both containers are closed, it checks the text the
 * AgentLog rule collected. A second test checks that an empty name makes the factory throw.
 */
package com.bralatec.atlas.sdk.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bralatec.atlas.sdk.iface.AtlasException;
import com.bralatec.atlas.sdk.iface.Version;
import com.bralatec.atlas.sdk.iface.containers.Container;
import com.bralatec.atlas.sdk.iface.containers.ContainerType;
import com.bralatec.atlas.sdk.iface.containers.ContainersFactory;
import com.bralatec.atlas.sdk.iface.containers.ContainersFactoryCreator;
import org.junit.Rule;
import org.junit.Test;
import ru.bralatec.mibsdk.local.LocalClient;
import ru.bralatec.mibsdk.local.MibContainer2;

public class ContainerStartTest {

    @Rule
    public final AgentLog log = new AgentLog();

    @Test
    public void startsAndClosesThroughTheFactory() throws Exception {
        ContainersFactory factory = ContainersFactoryCreator.createFactory();
        LocalClient agent = new MibContainer2().getLocalClient();
        // Two passes start the same name and version, once per factory method; the finally close
        // ends the first container before the second one of the same name is created.
        for (int i = 0; i < 2; i++) {
            Container c = i == 0
                    ? factory.createContainerWOXML(ContainerType.containerApplication, "Demo", new Version(1, 0, 0, 0))
                    : factory.createContainer(ContainerType.containerApplication, "Demo", new Version(1, 0, 0, 0));
            try {
                assertEquals("Demo", c.getContainerInfo().getName());
                assertEquals("1.0.0.0", c.getContainerInfo().getVersion().toString());
                assertEquals("1.0.0.0", agent.getStringValue("/CMP_Demo_v1.0/About/Version", null));
                // The result is not checked; the read only has to succeed without throwing.
                agent.getStringValue("/CMP_Agent_v1.6/ATLAS/Statistics/Version", null);
            } finally {
                c.close();
            }
        }
        // The log is read after the loop, so it holds the output of both starts and closes.
        String text = log.text();
        assertTrue(text, text.contains("class=Agent_ATLAS_TRACES"));
        // the agent's ATLAS component has its imperative entry: no ImperativeGroupIsEmpty alarm for it
        assertFalse(text, text.contains("id=6: 32780=ATLAS 32781=/CMP_Agent_v1.6/"));
    }

    @Test
    public void emptyNameIsRefused() throws Exception {
        try {
            ContainersFactoryCreator.createFactory().createContainerWOXML(ContainerType.containerApplication, "", new Version(1, 0, 0, 0));
            fail("no exception");
        } catch (AtlasException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("name or version"));
        }
    }
}
