/*
 * Top-level entity contract: a component exposes core config and statistics, fetches functional
 * parts and server or client access points by name, takes an ErrorHandler set from outside, and
 * tells registered listeners when access points are added or removed.
 */
package com.bralatec.atlas.entity.iface;

import com.bralatec.atlas.entity.iface.access_point.ClientAccessPoint;
import com.bralatec.atlas.entity.iface.access_point.ServerAccessPoint;

public interface Component extends Element {

    public Config getCoreConfig();

    public Statistics getCoreStatistics();

    public FunctionalPart getFunctionalPart(String functionalPartName);

    public SingleFunctionalPart getSingleFunctionalPart (String singleFunctionalPartName);

    public ServerAccessPoint getServerAccessPoint(String serverAccessPointName);

    public ClientAccessPoint getClientAccessPoint(String clientAccessPointName);

    void setErrorHandler(ErrorHandler errorHandler);

    /**
     * Takes one name with no server or client kind, unlike the two typed getters.
     */
    public boolean hasAccessPoint(String accessPointName);

    void addEventsListener(ComponentEventsListener listener);

    void removeEventsListener(ComponentEventsListener listener);

}
