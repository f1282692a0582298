/*
 * Connection callbacks: addition passes the ClientConnection itself, removal only its name; unlike
 * the server listener, addition cannot throw ConstraintException.
 */
package com.bralatec.atlas.entity.iface.access_point;

public interface ClientAccessPointEventsListener {

    public void onAddConnection(ClientAccessPoint clientAccessPoint, ClientConnection connection);

    public void onRemoveConnection(ClientAccessPoint clientAccessPoint, String connectionName);

}
