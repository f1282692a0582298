package com.bralatec.atlas.entity.iface.objectmodel;

import com.bralatec.atlas.entity.iface.Config;
import com.bralatec.atlas.entity.iface.Element;
import com.bralatec.atlas.entity.iface.Statistics;

/**
 * Provide the main functionality for bpel process
 *
 */
public interface BpelProcessObjectModel extends Element {
    /**
     * Unlike the portlet and service enabler models, this interface has no error handler setter.
     */
    Config getCoreConfig();
    Statistics getCoreStatistics();
}
