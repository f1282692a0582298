/*
 * Provides static entry points that create object models for architecture elements without a
 * compile-time tie to their implementation. On class initialization it loads a fixed
 * implementation class by name through the thread's context class loader, calls that class's
 * no-argument createFactory method, and keeps the resulting AtlasObjectModelCreator; each factory
 * method then passes its arguments straight to that single shared instance.
 */
package com.bralatec.atlas.entity.iface.objectmodel;

import com.bralatec.atlas.entity.iface.ErrorHandler;
import com.bralatec.atlas.sdk.iface.containers.Container;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Atlas object model creator for architecture element
 *
 */
public class AtlasObjectModelFactory {
    public static final String DEFAULT_CREATOR_CLASS_NAME = "com.bralatec.atlas.entity.impl.AtlasObjectModelCreatorImpl";
    
    /**
     * Assigned once in the static block and shared by all callers; if initialization failed, the
     * JVM rejects later uses of this class with NoClassDefFoundError.
     */
    private static final AtlasObjectModelCreator CREATOR;
    
    static {
        // If loading fails or the returned object is not an AtlasObjectModelCreator, class
        // initialization fails with the cause.
        AtlasObjectModelCreator creator = null;

        try {
            // Loading through the current thread's context class loader, rather than this class's
            // own loader, lets the implementation be found wherever that thread's loader can see
            // it; passing true runs its static initialization.
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Class<?> creatorClass = Class.forName(DEFAULT_CREATOR_CLASS_NAME, true, loader);
            Method createFactory = creatorClass.getMethod("createFactory");
            // Reflection ignores the target argument when createFactory is static, so the call
            // needs no instance.
            Object factory = createFactory.invoke(creatorClass);
            if (factory instanceof AtlasObjectModelCreator) {
                creator = (AtlasObjectModelCreator) factory;
            } else {
                throw new ExceptionInInitializerError(DEFAULT_CREATOR_CLASS_NAME + ".createFactory() gave no AtlasObjectModelCreator");
            }
        } catch (ClassNotFoundException | IllegalAccessException | IllegalArgumentException | NoSuchMethodException |
                 SecurityException | InvocationTargetException ex) {
            throw new ExceptionInInitializerError(ex);
        }
        CREATOR = creator;
    }

    /**
     * Every factory method below delegates to CREATOR, which the class's initialization has
     * loaded.
     */
    public static ApplicationObjectModel createApplicationModel(Container container, ErrorHandler errorHandler) {
        return CREATOR.createApplicationModel(container, errorHandler);
    }

    public static PortletObjectModel createPortletModel(Container container, ErrorHandler errorHandler) {
        return CREATOR.createPortletModel(container, errorHandler);
    }

    public static SpecializedAdapterObjectModel createSpecializedAdapterModel(Container container,
                                                                              ErrorHandler errorHandler) {
        return CREATOR.createSpecializedAdapterModel(container, errorHandler);
    }

    public static LibraryObjectModel createLibraryModel(Container container, ErrorHandler errorHandler) {
        return CREATOR.createLibraryModel(container, errorHandler);
    }

    public static ServiceEnablerObjectModel createServiceEnablertModel(Container container, ErrorHandler errorHandler) {
        return CREATOR.createServiceEnablertModel(container, errorHandler);
    }

    public static BpelProcessObjectModel createBpelProcessModel(Container container) {
        return CREATOR.createBpelProcessModel(container);
    }
}
