/*
 * One server connection, named through getInstanceName rather than getName, with statistics and a
 * deleteConnection call.
 */
package com.bralatec.atlas.entity.iface.access_point;

import com.bralatec.atlas.entity.iface.Element;

public interface ServerConnection extends Element {

    public String getInstanceName();

    public ServerConnectionStatistics getStatistics();

    public void deleteConnection();

}
