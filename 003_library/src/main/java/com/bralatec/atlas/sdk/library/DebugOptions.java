/*
 * Mirrors the boolean PrintNotifyEnabled variable into a static flag. The variable sits at the
 * root path plus ATLAS/Configuration/PrintNotifyEnabled, for example
 * /CMP_Agent_v2/ATLAS/Configuration/PrintNotifyEnabled. loadValues reads it directly, while the
 * on* handlers react to change notifications: adding a group above it reloads, removing one resets
 * the flag, and setting the exact variable updates it.
 */
package com.bralatec.atlas.sdk.library;

import java.util.concurrent.atomic.AtomicBoolean;

import ru.bralatec.mibsdk.MibException;
import ru.bralatec.mibsdk.local.LocalClient;

class DebugOptions {

    private final static String PRINT_NOTIFY_VAR = "PrintNotifyEnabled";
    private final static String PRINT_NOTIFY_MIB_PATH =
            "/Configuration/" + PRINT_NOTIFY_VAR;
    private static AtomicBoolean printNotifyEnabled = new AtomicBoolean(false);
    
    static boolean isPrintNotifyEnabled() {
        return printNotifyEnabled.get();
    }

    /**
     * A MibException leaves the previous value in place.
     */
    static void loadValues(LocalClient lc) {
        String varPath =
                ContainersFactoryImpl.getAtlasRootPath(lc) +
                ContainersFactoryImpl.getAtlasApplicationName() +
                PRINT_NOTIFY_MIB_PATH;
        try {
            printNotifyEnabled.set(lc.getBoolValue(varPath, null));
        } catch (MibException ex) {
        }
    }

    static void onGroup(LocalClient lc, String path) {
        String varPath =
                ContainersFactoryImpl.getAtlasRootPath(lc) +
                ContainersFactoryImpl.getAtlasApplicationName() +
                PRINT_NOTIFY_MIB_PATH;
        // Reloads only when the notified path is a prefix of the variable path, meaning the added
        // group contains it.
        if (varPath.startsWith(path)) {
            loadValues(lc);
        }
    }

    static void onRemoveGroup(LocalClient lc, String path) {
        String varPath =
                ContainersFactoryImpl.getAtlasRootPath(lc) +
                ContainersFactoryImpl.getAtlasApplicationName() +
                PRINT_NOTIFY_MIB_PATH;
        if (varPath.startsWith(path)) {
            printNotifyEnabled.set(false);
        }
    }

    static void onSetValue(LocalClient lc, String path, String value, short type) {
        String varPath =
                ContainersFactoryImpl.getAtlasRootPath(lc) +
                ContainersFactoryImpl.getAtlasApplicationName() +
                PRINT_NOTIFY_MIB_PATH;
        // boolean value type
        if (path.equals(varPath) &&
            type == 13) {
            // Any value other than "true", in any letter case, turns the flag off.
            printNotifyEnabled.set("true".equalsIgnoreCase(value));
        }
    }

}
