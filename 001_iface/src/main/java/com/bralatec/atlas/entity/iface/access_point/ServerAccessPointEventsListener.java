/*
 * Server connection callbacks; onAddConnection may throw ConstraintException, so a listener can
 * signal a constraint problem with an added connection.
 */
package com.bralatec.atlas.entity.iface.access_point;

import com.bralatec.atlas.entity.iface.ConstraintException;

public interface ServerAccessPointEventsListener {

    public void onAddConnection(ServerAccessPoint serverAccessPoint, ServerConnection connection) throws ConstraintException;

    public void onRemoveConnection(ServerAccessPoint serverAccessPoint, String connectionName);

}
