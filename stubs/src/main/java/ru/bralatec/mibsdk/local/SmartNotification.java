// Stand-in for the MIB agent's SDK: binds listeners to changes of a subtree, made by any connection.
package ru.bralatec.mibsdk.local;

import ru.bralatec.mibsdk.MibException;

public final class SmartNotification {

    private final MibContainer2 conn;

    SmartNotification(MibContainer2 conn) {
        this.conn = conn;
    }

    public NotifyDescriptor bindNotify(String groupPath, int eventMask, SmartNotificationListener l, long userData)
            throws MibException {
        return Agent.AGENT.bind(conn, groupPath, eventMask, l, userData);
    }

    public void unbindNotify(NotifyDescriptor nd) throws MibException {
        Agent.AGENT.unbind(nd);
    }

    public void delete() {
    }
}
