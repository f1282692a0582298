/*
 * Tests the alive-request cycle on library and application containers. Listeners added to a
 * container's AliveRequest are called on a timer once it is enabled, and their combined answer
 * goes to the agent and its log. Calls stop when the request is disabled or the container is
 * closed, and a throwing listener makes the answer false and raises an alarm. The app and library
 * helpers also build the containers for AgentStateTest.
 */
package com.bralatec.atlas.sdk.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bralatec.atlas.sdk.iface.AliveRequest;
import com.bralatec.atlas.sdk.iface.AliveRequestListener;
import com.bralatec.atlas.sdk.iface.Version;
import com.bralatec.atlas.sdk.iface.containers.Container;
import com.bralatec.atlas.sdk.iface.containers.ContainerType;
import com.bralatec.atlas.sdk.iface.containers.ContainersFactoryCreator;
import com.bralatec.atlas.sdk.iface.containers.SLContainer;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Rule;
import org.junit.Test;
import ru.bralatec.mibsdk.local.MibContainer2;

public class AliveRequestTest {

    @Rule
    public final AgentLog log = new AgentLog();

    static final Version V = new Version(1, 0, 0, 0);

    static Container app(String name) throws Exception {
        return ContainersFactoryCreator.createFactory().createContainer(ContainerType.containerApplication, name, V);
    }

    /** A library container in app; the agent holds its imperative group, as the app's description would give it. */
    static SLContainer library(Container app, String name) throws Exception {
        // The group is created before the library container exists, so it is already on the agent
        // when init runs.
        new MibContainer2().getLocalClient().createGroup(((GenericContainer) app).getPathRoot() + "@libs/LIB_" + name + "_v1.0/@imperative/");
        SLContainer lib = app.createSLContainer();
        lib.init(name, V);
        return lib;
    }

    /**
     * The first sleep lets a call that is already under way finish. A count that then stays the
     * same across 200 ms, twice the 100 ms timeout, shows that the calls have stopped.
     */
    private static void assertStops(AtomicInteger calls) throws InterruptedException {
        Thread.sleep(30);
        int before = calls.get();
        Thread.sleep(200);
        assertEquals(before, calls.get());
    }

    @Test
    public void listenersAreAskedEveryTimeoutUntilDisabledRemovedOrClosed() throws Exception {
        Container app = app("Alv1");
        try {
            for (Container c : new Container[] {library(app, "Alv1L"), app}) {
                AtomicInteger yes = new AtomicInteger(), no = new AtomicInteger();
                AliveRequest ar = c.getAliveRequest();
                // Counts, then always answers false, since the count is never negative; the next
                // listener always answers true.
                AliveRequestListener n = () -> no.incrementAndGet() < 0;
                ar.addEventsListener(n);
                ar.addEventsListener(() -> yes.incrementAndGet() > 0);
                long start = System.currentTimeMillis();
                ar.enableAliveRequest(100);
                assertEquals(100, ar.getAliveRequestTimeout());
                Poll.until(() -> yes.get() >= 3);
                // The time bound shows the listeners are not all called at once when the request
                // is enabled: three answers take at least two and a half periods.
                assertTrue(System.currentTimeMillis() - start >= 250);
                assertTrue(log.text().contains("mibsdk-alive home=/CMP_Alv1_v1.0/ answer=false"));
                // the agent's view: alive only when every listener says so
                ru.bralatec.mibsdk.local.AliveRequestListener agentSide = (ru.bralatec.mibsdk.local.AliveRequestListener) ar;
                assertFalse(agentSide.onAliveRequest());
                ar.removeEventsListener(n);
                assertTrue(agentSide.onAliveRequest());
                int y0 = yes.get();
                // Waiting for one more call first lets any call that began before the removal
                // finish. Only the calls after that must leave the no count unchanged.
                Poll.until(() -> yes.get() > y0); // a call under way at the removal has passed
                int n0 = no.get();
                Poll.until(() -> yes.get() > y0 + 1);
                assertEquals(n0, no.get());
                // The log shows the new combined answer, true, has reached the agent.
                Poll.until(() -> log.text().contains("mibsdk-alive home=/CMP_Alv1_v1.0/ answer=true"));
                ar.disableAliveRequest();
                assertStops(yes);
                ar.enableAliveRequest(100);
                int y1 = yes.get();
                Poll.until(() -> yes.get() > y1);
                // Closing the container stops the calls even though the request is still enabled.
                c.close();
                assertStops(yes);
            }
        } finally {
            app.close();
        }
    }

    @Test
    public void throwingListenerAnswersNotAliveAndRaisesAnAlarm() throws Exception {
        Container c = app("Alv2");
        try {
            c.getAliveRequest().addEventsListener(() -> true);
            c.getAliveRequest().addEventsListener(() -> {
                throw new IllegalStateException("Alv2 broke");
            });
            assertFalse(((ru.bralatec.mibsdk.local.AliveRequestListener) c.getAliveRequest()).onAliveRequest());
            String text = log.text();
            assertTrue(text, text.contains("class=Agent_ATLAS_ALARMS instance=ATLAS level=1 id=2: 32771=On handle AliveRequestImpl.onAliveRequest notification throwed exception. Alv2 broke"));
        } finally {
            c.close();
        }
    }
}
