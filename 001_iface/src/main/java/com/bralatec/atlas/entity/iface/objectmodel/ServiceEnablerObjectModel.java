/*
 * Declares the service enabler object model returned by createServiceEnablertModel, with the same
 * members as the portlet model: a settable ErrorHandler, part lookup by id or single part by path,
 * and core config and statistics.
 */
package com.bralatec.atlas.entity.iface.objectmodel;

import com.bralatec.atlas.entity.iface.Config;
import com.bralatec.atlas.entity.iface.Element;
import com.bralatec.atlas.entity.iface.ErrorHandler;
import com.bralatec.atlas.entity.iface.FunctionalPart;
import com.bralatec.atlas.entity.iface.SingleFunctionalPart;
import com.bralatec.atlas.entity.iface.Statistics;

/**
 * Service enabler object model interface
 *
 */
public interface ServiceEnablerObjectModel extends Element {
    void setErrorHandler(ErrorHandler errorHandler);

    FunctionalPart getFunctionalPart(String partId);

    SingleFunctionalPart getSingleFunctionalPart(String path);

    Config getCoreConfig();

    Statistics getCoreStatistics();
}
