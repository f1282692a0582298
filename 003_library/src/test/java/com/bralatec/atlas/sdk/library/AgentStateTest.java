/*
 * Checks that agent-state listeners on a library container and on its application are told when
 * the agent stops and starts, and that they stop hearing once removed or once their container is
 * closed. The agent is toggled through MibContainer2's running flag, and each listener writes its
 * callbacks into a string that is compared at the end.
 */
package com.bralatec.atlas.sdk.library;

import static org.junit.Assert.assertEquals;

import com.bralatec.atlas.sdk.iface.AgentStateListener;
import com.bralatec.atlas.sdk.iface.containers.Container;
import org.junit.Test;
import ru.bralatec.mibsdk.local.MibContainer2;

public class AgentStateTest {

    /**
     * Writes each callback as one word, so a whole sequence of events can be checked with a single
     * string comparison.
     */
    static class Heard implements AgentStateListener {
        final StringBuilder events = new StringBuilder();

        public void onAgentDie() {
            events.append("die ");
        }

        public void onAgentAlive() {
            events.append("alive ");
        }
    }

    /**
     * The finally marks the agent running again even if stopping throws, so later steps and tests
     * start with a running agent.
     */
    private static void stopAndStartAgent() {
        try {
            MibContainer2.setAgentRunning(false);
        } finally {
            MibContainer2.setAgentRunning(true);
        }
    }

    @Test
    public void listenersHearTheAgentStopAndStartUntilRemovedOrClosed() throws Exception {
        Container app = AliveRequestTest.app("Ast1");
        try {
            // The library is checked first, so its close happens while the application is still
            // open.
            for (Container c : new Container[] {AliveRequestTest.library(app, "Ast1L"), app}) {
                Heard kept = new Heard(), removed = new Heard();
                c.getAgentState().addEventsListener(kept);
                c.getAgentState().addEventsListener(removed);
                stopAndStartAgent();
                c.getAgentState().removeEventsListener(removed);
                stopAndStartAgent();
                c.close();
                stopAndStartAgent();
                // Trace: kept hears the cycle before the removal and the one after it, but not the
                // one after close; removed hears only the first cycle.
                assertEquals("die alive die alive ", kept.events.toString());
                assertEquals("die alive ", removed.events.toString());
            }
        } finally {
            app.close();
        }
    }
}
