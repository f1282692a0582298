/*
 * Lazily creates one SessionDataManager by reflection from a fixed class name and returns the same
 * instance on later calls.
 */
package com.bralatec.atlas.sdk.iface.containers;

public class SessionDataManagerCreator {
    private final static String SEESION_DATA_MANAGER_CLASS_NAME = "com.bralatec.atlas.sdk.library.SessionDataManagerImpl";
    private static SessionDataManager sessionDataManager;

    /**
     * The instance is created on the first call, through the context class loader of whichever
     * thread makes that call.
     */
    public static SessionDataManager getOne() {
        if (sessionDataManager == null) {
            sessionDataManager = create(SEESION_DATA_MANAGER_CLASS_NAME, null);
        }
        return sessionDataManager;
    }

    private static SessionDataManager create(String className, ClassLoader classLoader) {
        try {
            ClassLoader loader = classLoader != null ? classLoader : Thread.currentThread().getContextClassLoader();
            Class<?> cl = Class.forName(className, true, loader);
            return (SessionDataManager) cl.newInstance();
        } catch (Throwable throwable) {
            // Load failures become an unchecked RuntimeException, so callers of getOne need no
            // catch. The field stays null, so the next call tries again.
            throw new RuntimeException(throwable);
        }
    }
}
