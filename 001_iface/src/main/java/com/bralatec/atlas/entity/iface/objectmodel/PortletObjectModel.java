/*
 * Declares the portlet object model that the factory's createPortletModel returns: an Element that
 * accepts an ErrorHandler after creation, looks up functional parts by id or single parts by path,
 * and exposes core config and statistics.
 */
package com.bralatec.atlas.entity.iface.objectmodel;

import com.bralatec.atlas.entity.iface.Config;
import com.bralatec.atlas.entity.iface.Element;
import com.bralatec.atlas.entity.iface.ErrorHandler;
import com.bralatec.atlas.entity.iface.FunctionalPart;
import com.bralatec.atlas.entity.iface.SingleFunctionalPart;
import com.bralatec.atlas.entity.iface.Statistics;

public interface PortletObjectModel extends Element {
    void setErrorHandler(ErrorHandler errorHandler);

    FunctionalPart getFunctionalPart(String partId);

    SingleFunctionalPart getSingleFunctionalPart(String path);

    Config getCoreConfig();

    Statistics getCoreStatistics();
}
