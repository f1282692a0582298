package com.bralatec.atlas.sdk.library;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import ru.bralatec.mibsdk.MibException;

/**
 * Waits for what the agent's asynchronous notifications bring about.
 */
public final class Poll {

    private Poll() {
    }

    /** Waits up to 5 s for the condition; an agent error while checking counts as not yet. */
    public static void until(Callable<Boolean> condition) throws Exception {
        // Checks every 10 ms; the deadline is tested only after a failed check, so a condition met
        // late in the last round still passes.
        for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(10)) {
            try {
                if (condition.call())
                    return;
            } catch (MibException ex) {
                // not there yet
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }
}
