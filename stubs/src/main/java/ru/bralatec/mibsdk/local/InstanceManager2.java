// Stand-in for the MIB agent's SDK: registers the application with the agent and claims its home path.
package ru.bralatec.mibsdk.local;

import ru.bralatec.mibsdk.InvalidArgException;
import ru.bralatec.mibsdk.MibException;

public final class InstanceManager2 {

    private final MibContainer2 conn;

    InstanceManager2(MibContainer2 conn) {
        this.conn = conn;
    }

    /** Claims homePath (7 if a live connection holds it), creates it and its @imperative/ group. */
    public void init(String appNameSfx, String appVersion, String appName, String appVersion2, String appNameSfx2,
            String homePath, long flags) throws MibException, InvalidArgException {
        Agent.AGENT.init(conn, appName, appVersion, homePath);
    }

    public InitInfo getInitInfo() {
        return new InitInfo(conn.appClass, conn.appInstance);
    }

    public void delete() {
    }
}
