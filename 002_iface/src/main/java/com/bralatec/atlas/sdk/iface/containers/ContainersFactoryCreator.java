/*
 * Loads a library creator class by name, calls its static createFactory method, and wraps the
 * result in ContainersFactoryDelegat together with the implementation version the class reports.
 * The class name is kept in a static field, so setCreatorClassName must run before the no-argument
 * createFactory for the new name to take effect.
 */
package com.bralatec.atlas.sdk.iface.containers;

import com.bralatec.atlas.sdk.iface.AtlasException;

import java.lang.reflect.Method;

public class ContainersFactoryCreator {
    public static final String DEFAULT_CREATOR_CLASS_NAME = "com.bralatec.atlas.sdk.library.ContainersFactoryCreatorImpl";
    private static String creatorClassName = DEFAULT_CREATOR_CLASS_NAME;

    public static ContainersFactory createFactory() throws AtlasException {
        return createFactory(creatorClassName, null);
    }

    public static ContainersFactory createFactory(String className, ClassLoader classLoader) throws AtlasException {
        Throwable ex = null;
        try {
            // A null loader falls back to the current thread's context class loader.
            ClassLoader loader = classLoader != null ? classLoader : Thread.currentThread().getContextClassLoader();
            Class<?> cl = Class.forName(className, true, loader);
            Method method = cl.getMethod("createFactory");
            // The Class object is passed as the invoke target, which is ignored for a static
            // method.
            Object obj = method.invoke(cl);
            // A result that is not a ContainersFactory, null included, skips the return and
            // reaches the exception below with a null cause.
            if (obj instanceof ContainersFactory) {
                ContainersFactory factory = (ContainersFactory) obj;

                int implVersion = 0;
                // A missing getImplementationVersion method, a failed call or a non-Integer result
                // leaves the version at 0, which makes the delegat refuse the no-type overloads
                // and drop XML URLs.
                try {
                    method = cl.getMethod("getImplementationVersion");
                    obj = method.invoke(cl);
                    if (obj instanceof Integer) {
                        implVersion = (Integer) obj;
                    }
                } catch (Throwable e) {
                }

                return new ContainersFactoryDelegat(factory, implVersion);
            }
        } catch (Throwable throwable) {
            ex = throwable;
        }
        // Any load, lookup or invocation failure is attached as the cause.
        throw new AtlasException(ex) {
            private static final long serialVersionUID = 897983241234L;

            @Override
            public String getDescription() {
                return "Error load Atlas implementation";
            }
        };
    }

    public static String getCreatorClassName() {
        return creatorClassName;
    }

    public static void setCreatorClassName(String creatorClassName) {
        ContainersFactoryCreator.creatorClassName = creatorClassName;
    }
}
