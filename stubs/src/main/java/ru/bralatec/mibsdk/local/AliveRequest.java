// Stand-in for the MIB agent's SDK: while enabled, the agent asks the connection's alive listeners every timeout ms
// and logs their answer.
package ru.bralatec.mibsdk.local;

import java.util.Timer;
import java.util.TimerTask;

import ru.bralatec.mibsdk.MibException;

public final class AliveRequest {

    private final MibContainer2 conn;
    private Timer timer;
    private long timeout;

    AliveRequest(MibContainer2 conn) {
        this.conn = conn;
    }

    public synchronized void enableAliveRequest(long timeoutMs) throws MibException {
        Agent.AGENT.check();
        stop();
        timeout = timeoutMs;
        timer = new Timer("mibsdk-alive-request", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (Agent.AGENT.isRunning()) {
                    boolean alive = true;
                    for (AliveRequestListener l : conn.getConnectionPointContainer().aliveListeners)
                        alive &= l.onAliveRequest();
                    TraceLog.line("mibsdk-alive home=" + conn.home + " answer=" + alive);
                }
            }
        }, timeoutMs, timeoutMs);
    }

    public synchronized void disableAliveRequest() throws MibException {
        stop();
    }

    public synchronized long getAliveRequestTimeout() {
        return timeout;
    }

    public synchronized void delete() {
        stop();
    }

    private void stop() {
        if (timer != null)
            timer.cancel();
        timer = null;
        timeout = 0;
    }
}
