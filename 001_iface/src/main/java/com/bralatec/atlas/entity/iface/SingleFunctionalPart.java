/*
 * Functional part with no instance list: config and statistics each come in a plain and a core
 * form, and server and client access points are fetched by name as on Component.
 */
package com.bralatec.atlas.entity.iface;

import com.bralatec.atlas.entity.iface.access_point.ClientAccessPoint;
import com.bralatec.atlas.entity.iface.access_point.ServerAccessPoint;

public interface SingleFunctionalPart extends Element {

    public Config getConfig();

    public Config getCoreConfig();

    public FunctionalPartStatistics getStatistic();

    public FunctionalPartStatistics getCoreStatistics();

    public ServerAccessPoint getServerAccessPoint(String serverAccessPointName);

    public ClientAccessPoint getClientAccessPoint(String clientAccessPointName);

}
