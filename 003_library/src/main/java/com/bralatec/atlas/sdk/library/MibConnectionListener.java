/*
 * Callback told the name, version and exception when a connection closes.
 */
package com.bralatec.atlas.sdk.library;

import ru.bralatec.mibsdk.MibException;

interface MibConnectionListener {
    void onMibConnectionClosed(String name, String version, MibException ex);
}
