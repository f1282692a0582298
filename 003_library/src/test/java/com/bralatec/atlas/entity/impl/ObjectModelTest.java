/*
 * Drives the object model against a local MIB agent running in this process. A factory creates an
 * application container from an XML description and a model is built over it. Each test reads or
 * writes through the model, then checks or changes the same data through the agent's LocalClient
 * at absolute paths. All tests share one container and model, so changes persist between them,
 * such as the deleted connection c2, the created instance w3 and the switched Mode. Changes made
 * at the agent reach the model later, hence Poll.until.
 */
package com.bralatec.atlas.entity.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bralatec.atlas.entity.iface.Component;
import com.bralatec.atlas.entity.iface.ComponentEventsListener;
import com.bralatec.atlas.entity.iface.Config;
import com.bralatec.atlas.entity.iface.ErrorHandler;
import com.bralatec.atlas.entity.iface.FunctionalPart;
import com.bralatec.atlas.entity.iface.FunctionalPartEventsListener;
import com.bralatec.atlas.entity.iface.FunctionalPartInstance;
import com.bralatec.atlas.entity.iface.FunctionalPartInstanceNotFoundException;
import com.bralatec.atlas.entity.iface.Statistics;
import com.bralatec.atlas.entity.iface.Status;
import com.bralatec.atlas.entity.iface.access_point.ClientAccessPoint;
import com.bralatec.atlas.entity.iface.access_point.ClientAccessPointEventsListener;
import com.bralatec.atlas.entity.iface.access_point.ClientConnection;
import com.bralatec.atlas.entity.iface.access_point.ClientConnectionStatistics;
import com.bralatec.atlas.entity.iface.access_point.ConnectionNotFoundException;
import com.bralatec.atlas.entity.iface.access_point.ProtocolLayers;
import com.bralatec.atlas.entity.iface.access_point.ProtocolsAlternative;
import com.bralatec.atlas.entity.iface.access_point.ProtocolsSwitch;
import com.bralatec.atlas.entity.iface.access_point.ServerAccessPoint;
import com.bralatec.atlas.entity.iface.access_point.ServerConnectionStatistics;
import com.bralatec.atlas.entity.iface.access_point.ServerStatistics;
import com.bralatec.atlas.entity.iface.objectmodel.ApplicationObjectModel;
import com.bralatec.atlas.entity.iface.objectmodel.AtlasObjectModelFactory;
import com.bralatec.atlas.entity.iface.objectmodel.BpelProcessObjectModel;
import com.bralatec.atlas.entity.iface.objectmodel.LibraryObjectModel;
import com.bralatec.atlas.entity.iface.objectmodel.PortletObjectModel;
import com.bralatec.atlas.entity.iface.objectmodel.ServiceEnablerObjectModel;
import com.bralatec.atlas.entity.iface.objectmodel.SpecializedAdapterObjectModel;
import com.bralatec.atlas.sdk.iface.Version;
import com.bralatec.atlas.sdk.library.Poll;
import com.bralatec.atlas.sdk.iface.containers.Container;
import com.bralatec.atlas.sdk.iface.containers.ContainerType;
import com.bralatec.atlas.sdk.iface.containers.ContainersFactory;
import com.bralatec.atlas.sdk.iface.containers.ContainersFactoryCreator;
import com.bralatec.atlas.sdk.iface.containers.SLContainer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import ru.bralatec.mibsdk.local.LocalClient;
import ru.bralatec.mibsdk.local.MibContainer2;

/**
 * The entity model over one application (container Om1, description ObjectModelTest.xml), read and
 * written as a caller would, checked at the agent's paths.
 */
public class ObjectModelTest {

    /**
     * Prefix of every agent path for the application, matching the container name Om1 and version
     * V.
     */
    private static final String R = "/CMP_Om1_v1.0/";
    /**
     * Given to every container the test creates, which is why each path ends in _v1.0.
     */
    private static final Version V = new Version(1, 0, 0, 0);
    /**
     * Filled by HANDLER in report order and can hold both exceptions and plain messages. Only the
     * last test clears and checks it.
     */
    private static final List<Object> errors = new ArrayList<>();
    private static final ErrorHandler HANDLER = new ErrorHandler() {
        // Keeps each exception in arrival order, so the test can check its type by index.
        public boolean error(Exception error) {
            errors.add(error);
            return true;
        }

        public void error(String message) {
            errors.add(message);
        }
    };
    private static ContainersFactory factory;
    private static MibContainer2 mib;
    private static LocalClient agent;
    private static Container app;
    private static ApplicationObjectModel model;

    @BeforeClass
    public static void start() throws Exception {
        // Uses the form without arguments; ContainersFactoryCreatorTest covers the form that names
        // a missing class.
        factory = ContainersFactoryCreator.createFactory();
        // LocalClient gives the test its own access by absolute path, independent of the model
        // being tested.
        mib = new MibContainer2();
        agent = mib.getLocalClient();
        // HANDLER is passed to the model, so lookups of missing instances or connections end up in
        // errors.
        app = factory.createContainer(ContainerType.containerApplication, "Om1", V,
                ObjectModelTest.class.getResource("/entity-impl/ObjectModelTest.xml"));
        model = AtlasObjectModelFactory.createApplicationModel(app, HANDLER);
    }

    @AfterClass
    public static void stop() {
        // app stays null if start failed before creating it.
        if (app != null) {
            app.close();
        }
        mib.delete();
    }

    /** Records the add (+name) and remove (-name) events it is told of. */
    private static final class Recorder implements FunctionalPartEventsListener, ClientAccessPointEventsListener,
            ComponentEventsListener {
        /**
         * Copy-on-write because events may be appended while the test thread polls and reads the
         * list.
         */
        final List<String> seen = new CopyOnWriteArrayList<>();

        public void onAddFunctionalPartInstance(FunctionalPart part, FunctionalPartInstance instance) {
            seen.add("+" + instance.getName());
        }

        public void onRemoveFunctionalPartInstance(FunctionalPart part, String name) {
            seen.add("-" + name);
        }

        public void onAddConnection(ClientAccessPoint accessPoint, ClientConnection connection) {
            seen.add("+" + connection.getName());
        }

        public void onRemoveConnection(ClientAccessPoint accessPoint, String name) {
            seen.add("-" + name);
        }

        public void onAddAccessPoint(Component component, String name) {
            seen.add("+" + name);
        }

        public void onRemoveAccessPoint(Component component, String name) {
            seen.add("-" + name);
        }
    }

    private static List<String> sorted(String[] names) {
        // Sorts in place and returns a list view, so the order from readGroupNames does not affect
        // the comparison.
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    /** Reads Key from the model's core configuration and writes its core status, both under core. */
    private static void checkCore(Container c, String core, Config config, Statistics stat) throws Exception {
        try {
            // Writes the core path itself as Key, so each container kind expects a different
            // value. setAvailable must then appear as "available" under the same core. The finally
            // clause closes the container even when an assertion fails.
            agent.setStringValue(core + "Configuration/Key", core, null);
            assertEquals(core, config.getVariable("Key").readValue().getString());
            stat.getStatus().setAvailable();
            assertEquals("available", agent.getStringValue(core + "Statistics/Status", null));
        } finally {
            c.close();
        }
    }

    @Test
    public void everyModelKindReachesItsOwnCore() throws Exception {
        // The application model is checked here only by name; the other tests exercise its core.
        assertEquals("Om1", model.getContainer().getContainerInfo().getName());
        Container c = factory.createContainer(ContainerType.containerPortlet, "OmPt", V);
        PortletObjectModel pt = AtlasObjectModelFactory.createPortletModel(c, HANDLER);
        // Each kind gets its own container, model and prefix; Portlet, SA and SE keep their core
        // under a Core segment.
        checkCore(c, "/PT_OmPt_v1.0/Core/", pt.getCoreConfig(), pt.getCoreStatistics());
        c = factory.createContainer(ContainerType.containerSA, "OmSa", V);
        SpecializedAdapterObjectModel sa = AtlasObjectModelFactory.createSpecializedAdapterModel(c, HANDLER);
        checkCore(c, "/SA_OmSa_v1.0/Core/", sa.getCoreConfig(), sa.getCoreStatistics());
        c = factory.createContainer(ContainerType.containerSE, "OmSe", V);
        ServiceEnablerObjectModel se = AtlasObjectModelFactory.createServiceEnablertModel(c, HANDLER);
        checkCore(c, "/SE_OmSe_v1.0/Core/", se.getCoreConfig(), se.getCoreStatistics());
        c = factory.createContainer(ContainerType.containerBP, "OmBp", V);
        BpelProcessObjectModel bp = AtlasObjectModelFactory.createBpelProcessModel(c);
        // BP's core path has no Core segment, because createBpelProcessModel passes the root as
        // the core group.
        checkCore(c, "/BP_OmBp_v1.0/", bp.getCoreConfig(), bp.getCoreStatistics());
        // The library container is created inside the application, so its core lies under R's
        // @libs group.
        SLContainer lib = app.createSLContainer();
        lib.init("OmLib", V);
        LibraryObjectModel lm = AtlasObjectModelFactory.createLibraryModel(lib, HANDLER);
        checkCore(lib, R + "@libs/LIB_OmLib_v1.0/Core/", lm.getCoreConfig(), lm.getCoreStatistics());
    }

    @Test
    public void configReadsCoreAndPartConfiguration() {
        assertEquals("fast", model.getCoreConfig().getVariable("Mode").readValue().getString());
        // The table and switch paths end in "/", like group paths do.
        assertEquals(R + "Core/Configuration/T/", model.getCoreConfig().getTable("T").getMIBPath());
        assertEquals(R + "Core/Configuration/S/", model.getCoreConfig().getSwitch("S").getMIBPath());
        // Single/Part is walked one segment at a time from the model's group; Size is 7 in the
        // XML.
        assertEquals(7, model.getSingleFunctionalPart("Single/Part").getConfig().getVariable("Size").readValue().getDword());
        // A leading "/" starts at the container root, which here is the model's own group, so the
        // same part is reached. Its core configuration is still the component's Core.
        assertEquals("fast", model.getSingleFunctionalPart("/Single/Part").getCoreConfig().getVariable("Mode").readValue().getString());
        // Port is read as a dword from the server access point's Configuration.
        assertEquals(80, model.getServerAccessPoint("Srv").getConfig().getVariable("Port").readValue().getDword());
    }

    @Test
    public void statisticsAndStatusWriteTheirPaths() throws Exception {
        Statistics core = model.getCoreStatistics();
        Status status = core.getStatus();
        // The setters and the expected texts are in matching order. Each run overwrites Status, so
        // each check sees only the latest state.
        Runnable[] setters = {status::setUndefined, status::setTurnedOff, status::setCrashed, status::setNonoperating,
            status::setAvailable};
        String[] states = {"undefined", "turnedoff", "crashed", "nonoperating", "available"};
        for (int i = 0; i < states.length; i++) {
            setters[i].run();
            assertEquals(states[i], agent.getStringValue(R + "Core/Statistics/Status", null));
        }
        // These values are set directly and read back without polling, unlike the counters further
        // down.
        core.getVariable("Uptime").setValueDword(5);
        core.getPerformance().getVariable("Load").setValueDword(6);
        core.getQuality().getVariable("Errors").setValueDword(7);
        core.getStateInfo().getVariable("State").setStringValue("busy");
        assertEquals(5, agent.getDwordValue(R + "Core/Statistics/Uptime", null));
        assertEquals(6, agent.getDwordValue(R + "Core/Statistics/Performance/Load", null));
        assertEquals(7, agent.getDwordValue(R + "Core/Statistics/Quality/Errors", null));
        assertEquals("busy", agent.getStringValue(R + "Core/Statistics/StateInfo/State", null));

        // access point statistics: status, endpoint setters, and counters aggregated through @stat
        ServerStatistics srv = model.getServerAccessPoint("Srv").getStatistics();
        // The access point's own status goes to Srv/Statistics/Status.
        srv.getServerStatus().setCrashed();
        assertEquals("crashed", agent.getStringValue(R + "Srv/Statistics/Status", null));
        ServerConnectionStatistics c1 = model.getServerAccessPoint("Srv").getConnection("c1").getStatistics();
        // The connection's available state is expected as "active" in ConnectionStatus, not as
        // "available".
        c1.getServerConnectionStatus().setAvailable();
        c1.setRemotePort(4321);
        c1.setRemoteAddress("10.0.0.1");
        assertEquals("active", agent.getStringValue(R + "Srv/Connections/c1/Statistics/ConnectionStatus", null));
        assertEquals(4321, agent.getDwordValue(R + "Srv/Connections/c1/Statistics/RemotePort", null));
        assertEquals("10.0.0.1", agent.getStringValue(R + "Srv/Connections/c1/Statistics/RemoteAddress", null));
        ClientConnectionStatistics k1 = model.getClientAccessPoint("Cli").getConnection("k1").getStatistics();
        // Client connections use the same statistics class, so setPort writes Port under k1.
        k1.setPort(99);
        assertEquals(99, agent.getDwordValue(R + "Cli/Connections/k1/Statistics/Port", null));
        // Counters and samples are written through fresh wrappers on each call. Their results are
        // polled: RequestRate must reach 2 after two writes of 1.
        srv.getPerformance().addRequestRate();
        srv.getPerformance().addRequestRate();
        srv.getQuality().addRejectedRequests();
        srv.getQuality().writeRequestResponseTimeSample(2.5);
        ClientAccessPoint cli = model.getClientAccessPoint("Cli");
        cli.getClientStatistic().getPerformance().addQueryRate();
        cli.getClientStatistic().getQuality().addRejectedQueries();
        cli.getClientStatistic().getQuality().writeQueryResponseTimeSample(1.5);
        // Waits until all six values hold at the same time.
        Poll.until(() -> agent.getDwordValue(R + "Srv/Statistics/Performance/RequestRate", null) == 2
                && agent.getDwordValue(R + "Srv/Statistics/Quality/RejectedRequests", null) == 1
                && agent.getDoubleValue(R + "Srv/Statistics/Quality/RequestResponseTime", null) == 2.5
                && agent.getDwordValue(R + "Cli/Statistics/Performance/QueryRate", null) == 1
                && agent.getDwordValue(R + "Cli/Statistics/Quality/RejectedQueries", null) == 1
                && agent.getDoubleValue(R + "Cli/Statistics/Quality/QueryResponseTime", null) == 1.5);
    }

    @Test
    public void functionalPartListsAndFollowsItsInstances() throws Exception {
        // The Common group has Threads 4 and instance w1 has Threads 2, both from the XML.
        FunctionalPart part = model.getFunctionalPart("Worker");
        assertEquals(4, part.getCommon().getConfig().getVariable("Threads").readValue().getDword());
        part.getCommon().getStatistics().getVariable("Busy").setValueDword(1);
        assertEquals(1, agent.getDwordValue(R + "Worker/Common/Statistics/Busy", null));
        // Only w1 exists before the events part; w2 is absent until it is created below.
        assertArrayEquals(new String[] {"w1"}, part.getInstanceNames());
        assertTrue(part.hasInstance("w1"));
        assertFalse(part.hasInstance("w2"));
        FunctionalPartInstance w1 = part.getInstance("w1");
        assertEquals("w1", w1.getName());
        assertEquals(2, w1.getConfig().getVariable("Threads").readValue().getDword());

        Recorder listener = new Recorder();
        part.addEventsListener(listener);
        // The new group must reach both hasInstance, which looks up Instances again on each call,
        // and the listener.
        agent.createGroup(R + "Worker/Instances/w2/");
        Poll.until(() -> part.hasInstance("w2") && listener.seen.contains("+w2"));
        agent.removeGroup(R + "Worker/Instances/w2/");
        Poll.until(() -> listener.seen.contains("-w2"));
        // removed through another wrapper: a later instance reaches only the listener still added
        model.getFunctionalPart("Worker").removeEventsListener(listener);
        Recorder other = new Recorder();
        // other shows events still flow after the removal, so the final check on listener is
        // meaningful: listener must not have seen +w3. w3 stays in the MIB afterwards.
        part.addEventsListener(other);
        agent.createGroup(R + "Worker/Instances/w3/");
        Poll.until(() -> other.seen.contains("+w3"));
        part.removeEventsListener(other);
        assertEquals(Arrays.asList("+w2", "-w2"), listener.seen);
    }

    @Test
    public void accessPointLayersAndSwitch() throws Exception {
        // Worker exists but lacks ProtocolLayers, and Nope does not exist, so both are false.
        assertTrue(model.hasAccessPoint("Srv"));
        assertFalse(model.hasAccessPoint("Worker"));
        assertFalse(model.hasAccessPoint("Nope"));
        ServerAccessPoint srv = model.getServerAccessPoint("Srv");
        ProtocolLayers layers = srv.getProtocolLayers();
        // Srv's ProtocolLayers holds one child of each kind: Tcp as a layer, Stack as a group and
        // Sw as a switch.
        assertArrayEquals(new String[] {"Tcp"}, layers.getLayerNames());
        assertArrayEquals(new String[] {"Stack"}, layers.getGroupNames());
        assertArrayEquals(new String[] {"Sw"}, layers.getSwitchNames());
        assertEquals("tcp", layers.getProtocolLayer("Tcp").getVariable("Protocol").readValue().getString());
        assertEquals("ip", layers.getProtocolsGroup("Stack").getProtocolLayer("Ip").getVariable("Protocol").readValue().getString());
        ClientAccessPoint cli = model.getClientAccessPoint("Cli");
        // Cli has a separate common layers group holding Tls, while connection k1 has its own
        // layers holding Tcp.
        assertArrayEquals(new String[] {"Tls"}, cli.getProtocolLayersCommon().getLayerNames());
        assertArrayEquals(new String[] {"Tcp"}, cli.getConnection("k1").getProtocolLayers().getLayerNames());

        ProtocolsSwitch sw = layers.getProtocolsSwitch("Sw");
        // The @ctrl reference of Sw resolves to the Mode variable inside the switch group itself.
        assertEquals(R + "Srv/ProtocolLayers/Sw/Mode", sw.getControlVar().getMIBPath());
        assertEquals("a", sw.getControlVar().readValue().getString());
        // With Mode at "a", the current alternative lists Http.
        assertArrayEquals(new String[] {"Http"}, sw.getAlternative().getLayerNames());
        List<String> seen = new CopyOnWriteArrayList<>();
        // The lambda serves as a ProtocolsSwitchEventsListener and records the first layer name of
        // the old and new alternatives.
        sw.addEventsListener((s, oldAlt, newAlt) -> seen.add(oldAlt.getLayerNames()[0] + ">" + newAlt.getLayerNames()[0]));
        // Setting Mode at the agent switches the alternative, so the listener should report Http
        // to Ftp.
        agent.setStringValue(R + "Srv/ProtocolLayers/Sw/Mode", "b", null);
        Poll.until(() -> seen.contains("Http>Ftp"));
        // Fetched again, because an alternative wrapper taken earlier keeps the old group.
        ProtocolsAlternative now = layers.getProtocolsSwitch("Sw").getAlternative();
        assertEquals("ftp", now.getProtocolLayer("Ftp").getVariable("Protocol").readValue().getString());
    }

    @Test
    public void connectionsAndComponentEvents() throws Exception {
        ServerAccessPoint srv = model.getServerAccessPoint("Srv");
        // Sorted here because readGroupNames order is not relied on; getConnectionsMap sorts on
        // its own.
        assertEquals(Arrays.asList("c1", "c2"), sorted(srv.getConnectionNames()));
        assertEquals("c1", srv.getConnection("c1").getInstanceName());
        assertEquals(Arrays.asList("c1", "c2"), new ArrayList<>(srv.getConnectionsMap().keySet()));
        // The deletion goes through the agent connection, so the name list shrinks later and is
        // polled. c2 stays deleted for the rest of the class.
        srv.getConnectionsMap().get("c2").deleteConnection();
        Poll.until(() -> srv.getConnectionNames().length == 1);

        ClientAccessPoint cli = model.getClientAccessPoint("Cli");
        assertEquals("k1", cli.getConnectionsMap().get("k1").getName());
        Recorder connections = new Recorder();
        Recorder accessPoints = new Recorder();
        cli.addEventsListener(connections);
        model.addEventsListener(accessPoints);
        try {
            // k2 under Cli/Connections should reach only the client listener. Ap2 with
            // ProtocolLayers, directly under R, should reach only the component listener as an
            // access point.
            agent.createGroup(R + "Cli/Connections/k2/");
            agent.createGroup(R + "Ap2/ProtocolLayers/");
            Poll.until(() -> connections.seen.contains("+k2") && accessPoints.seen.contains("+Ap2"));
            assertTrue(model.hasAccessPoint("Ap2"));
            agent.removeGroup(R + "Cli/Connections/k2/");
            agent.removeGroup(R + "Ap2/");
            Poll.until(() -> connections.seen.contains("-k2") && accessPoints.seen.contains("-Ap2"));
            // The exact lists show each listener saw only its own level: the component listener
            // got no k2 events, and the client listener got no Ap2 events.
            assertEquals(Arrays.asList("+k2", "-k2"), connections.seen);
            assertEquals(Arrays.asList("+Ap2", "-Ap2"), accessPoints.seen);
        } finally {
            // Removes both listeners even after a failed poll, so no listener stays on the shared
            // groups for later tests.
            cli.removeEventsListener(connections);
            model.removeEventsListener(accessPoints);
        }
    }

    @Test
    public void unknownInstanceOrConnectionIsReported() {
        // errors is shared across the class, so it is cleared first and only this test's two
        // reports are counted.
        errors.clear();
        // Each missing name returns null and adds one error to the list, in call order.
        assertNull(model.getFunctionalPart("Worker").getInstance("nope"));
        assertNull(model.getClientAccessPoint("Cli").getConnection("nope"));
        assertEquals(2, errors.size());
        assertTrue(errors.get(0) instanceof FunctionalPartInstanceNotFoundException);
        assertTrue(errors.get(1) instanceof ConnectionNotFoundException);
    }
}
