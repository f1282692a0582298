// Stand-in for the MIB agent's SDK: one notification binding (listener, subtree, event mask).
package ru.bralatec.mibsdk.local;

public final class NotifyDescriptor {

    final MibContainer2 conn;
    final String path;
    final int mask;
    final SmartNotificationListener listener;
    final long userData;
    volatile boolean active = true;

    NotifyDescriptor(MibContainer2 conn, String path, int mask, SmartNotificationListener listener, long userData) {
        this.conn = conn;
        this.path = path;
        this.mask = mask;
        this.listener = listener;
        this.userData = userData;
    }

    /** The event is in the mask and the item lies under the bound group (or is a group above it). */
    boolean wants(int event, String item) {
        return active && (mask & event) != 0
                && (item.startsWith(path) || item.endsWith("/") && path.startsWith(item));
    }
}
