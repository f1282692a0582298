/*
 * Declares the operations that build each kind of object model from a Container;
 * AtlasObjectModelFactory loads one implementation by reflection and forwards every call to it.
 */
package com.bralatec.atlas.entity.iface.objectmodel;

import com.bralatec.atlas.entity.iface.ErrorHandler;
import com.bralatec.atlas.sdk.iface.containers.Container;

public interface AtlasObjectModelCreator {
    ApplicationObjectModel createApplicationModel(Container container, ErrorHandler errorHandler);
    PortletObjectModel createPortletModel(Container container, ErrorHandler errorHandler);
    SpecializedAdapterObjectModel createSpecializedAdapterModel(Container container, ErrorHandler errorHandler);
    LibraryObjectModel createLibraryModel(Container container, ErrorHandler errorHandler);
    ServiceEnablerObjectModel createServiceEnablertModel(Container container, ErrorHandler errorHandler);
    /**
     * Unlike the other five methods, the BPEL process model is built without an ErrorHandler.
     */
    BpelProcessObjectModel createBpelProcessModel(Container container);
}
