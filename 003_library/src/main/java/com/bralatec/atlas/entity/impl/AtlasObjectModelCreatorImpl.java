/*
 * Turns a container into an object model. Every public create method goes through one private
 * helper, which builds a new Ctx from the container and the error handler and a ComponentImpl over
 * the container's MIB root. The kinds differ only in where the core group sits and in BP having no
 * error handler at the start. Each call yields an independent model with its own Ctx.
 */
package com.bralatec.atlas.entity.impl;

import com.bralatec.atlas.entity.iface.ErrorHandler;
import com.bralatec.atlas.entity.iface.objectmodel.ApplicationObjectModel;
import com.bralatec.atlas.entity.iface.objectmodel.AtlasObjectModelCreator;
import com.bralatec.atlas.entity.iface.objectmodel.BpelProcessObjectModel;
import com.bralatec.atlas.entity.iface.objectmodel.LibraryObjectModel;
import com.bralatec.atlas.entity.iface.objectmodel.PortletObjectModel;
import com.bralatec.atlas.entity.iface.objectmodel.ServiceEnablerObjectModel;
import com.bralatec.atlas.entity.iface.objectmodel.SpecializedAdapterObjectModel;
import com.bralatec.atlas.sdk.iface.containers.Container;
import com.bralatec.atlas.sdk.iface.mib.Group;

/**
 * Creator loaded by name by AtlasObjectModelFactory. Every model is a ComponentImpl over the
 * container's MIB root; the core group is root/Core, except for BP, which keeps it at the root.
 */
public final class AtlasObjectModelCreatorImpl implements AtlasObjectModelCreator {

    /**
     * Private, so instances come only from createFactory.
     */
    private AtlasObjectModelCreatorImpl() {
    }

    /**
     * Each call returns a new creator; the creator keeps no state of its own.
     */
    public static AtlasObjectModelCreator createFactory() {
        return new AtlasObjectModelCreatorImpl();
    }

    public ApplicationObjectModel createApplicationModel(Container container, ErrorHandler errorHandler) {
        return create(container, errorHandler, false);
    }

    public PortletObjectModel createPortletModel(Container container, ErrorHandler errorHandler) {
        return create(container, errorHandler, false);
    }

    public SpecializedAdapterObjectModel createSpecializedAdapterModel(Container container, ErrorHandler errorHandler) {
        return create(container, errorHandler, false);
    }

    public LibraryObjectModel createLibraryModel(Container container, ErrorHandler errorHandler) {
        return create(container, errorHandler, false);
    }

    public ServiceEnablerObjectModel createServiceEnablertModel(Container container, ErrorHandler errorHandler) {
        return create(container, errorHandler, false);
    }

    /**
     * No handler is passed, so the Ctx starts with null and Ctx.error drops every report until
     * setErrorHandler supplies a handler.
     */
    public BpelProcessObjectModel createBpelProcessModel(Container container) {
        return create(container, null, true);
    }

    /**
     * A Ctx is created per call, so setErrorHandler on one model never reaches another model built
     * on the same container.
     */
    private static ComponentImpl create(Container container, ErrorHandler errorHandler, boolean bp) {
        Group root = container.getMIB();
        // The Core group is looked up once here and kept by ComponentImpl; the core configuration
        // and statistics getters read below it.
        return new ComponentImpl(new ElementImpl.Ctx(container, errorHandler), root,
                bp ? root : root.getGroup("Core"));
    }
}
