/*
 * Obtains a reader implementation by reflection, loading a fixed class name through the current
 * thread's context class loader. It exposes one abstract method that turns a file into an
 * AtlasDescriptionInfo.
 */
package com.bralatec.atlas.sdk.iface;

import java.io.File;

public abstract class AtlasDescriptionReader {
    private static final String IMPL_CLASS = "com.bralatec.atlas.sdk.library.AtlasDescriptionReaderImpl";

    public abstract AtlasDescriptionInfo readInfo(File fileName) throws AtlasException;

    public static AtlasDescriptionReader createInstance() throws AtlasException {
        try {
            ClassLoader tcl = Thread.currentThread().getContextClassLoader();
            Class clazz = Class.forName(IMPL_CLASS, true, tcl);
            return (AtlasDescriptionReader) clazz.newInstance();
        } catch (Throwable ex) {
            // Any failure, such as a missing class, a failed instantiation or a failed cast,
            // becomes an anonymous AtlasException whose description names only the class.
            throw new AtlasException() {
                @Override
                public String getDescription() {
                    return "Error load class " + IMPL_CLASS;
                }
            };
        }
    }
}
