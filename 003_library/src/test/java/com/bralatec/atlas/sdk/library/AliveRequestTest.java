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
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import ru.bralatec.mibsdk.local.MibContainer2;

public class AliveRequestTest {

    static final Version V = new Version(1, 0, 0, 0);

    /** An application container and a library container in it (whose imperative group the agent holds, as its description would give). */
    static Container[] appAndLibrary(String name) throws Exception {
        Container app = ContainersFactoryCreator.createFactory().createContainer(ContainerType.containerApplication, name, V);
        new MibContainer2().getLocalClient().createGroup("/CMP_" + name + "_v1.0/@libs/LIB_" + name + "L_v1.0/@imperative/");
        SLContainer lib = app.createSLContainer();
        lib.init(name + "L", V);
        return new Container[] {lib, app};
    }

    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 3000; !cond.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    @Test
    public void listenersAreAskedEveryTimeoutUntilDisabledRemovedOrClosed() throws Exception {
        Container[] cs = appAndLibrary("Alv1");
        try {
            for (Container c : cs) {
                AtomicInteger yes = new AtomicInteger(), no = new AtomicInteger();
                AliveRequestListener y = () -> yes.incrementAndGet() > 0, n = () -> no.incrementAndGet() < 0;
                AliveRequest ar = c.getAliveRequest();
                ar.addEventsListener(y);
                ar.addEventsListener(n);
                long start = System.currentTimeMillis();
                ar.enableAliveRequest(100);
                assertEquals(100, ar.getAliveRequestTimeout());
                waitFor(() -> yes.get() >= 3);
                assertTrue(System.currentTimeMillis() - start >= 250);
                // the agent's view: alive only when every listener says so
                ru.bralatec.mibsdk.local.AliveRequestListener agentSide = (ru.bralatec.mibsdk.local.AliveRequestListener) ar;
                assertFalse(agentSide.onAliveRequest());
                ar.removeEventsListener(n);
                assertTrue(agentSide.onAliveRequest());
                int n0 = no.get(), y0 = yes.get();
                waitFor(() -> yes.get() >= y0 + 2);
                assertEquals(n0, no.get());
                ar.disableAliveRequest();
                assertEquals(0, ar.getAliveRequestTimeout());
                assertStops(yes);
                ar.enableAliveRequest(100);
                waitFor(() -> yes.get() >= y0 + 5);
                c.close();
                assertStops(yes);
            }
        } finally {
            cs[1].close();
        }
    }

    private static void assertStops(AtomicInteger calls) throws InterruptedException {
        Thread.sleep(50);
        int before = calls.get();
        Thread.sleep(250);
        assertEquals(before, calls.get());
    }

    @Test
    public void throwingListenerAnswersNotAliveAndRaisesAnAlarm() throws Exception {
        File log = File.createTempFile("agent", ".log");
        System.setProperty("mibsdk.stub.log", log.getPath());
        Container c = ContainersFactoryCreator.createFactory().createContainer(ContainerType.containerApplication, "Alv2", V);
        try {
            c.getAliveRequest().addEventsListener(() -> true);
            c.getAliveRequest().addEventsListener(() -> {
                throw new IllegalStateException("Alv2 broke");
            });
            assertFalse(((ru.bralatec.mibsdk.local.AliveRequestListener) c.getAliveRequest()).onAliveRequest());
            String text = new String(Files.readAllBytes(log.toPath()));
            assertTrue(text, text.contains("class=Agent_ATLAS_ALARMS instance=ATLAS level=1 id=2: 32771=On handle AliveRequestImpl.onAliveRequest notification throwed exception. Alv2 broke"));
        } finally {
            c.close();
            System.clearProperty("mibsdk.stub.log");
            log.delete();
        }
    }
}
