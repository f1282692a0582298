/*
 * Callbacks telling a listener that a component gained or lost an access point, given by name.
 */
package com.bralatec.atlas.entity.iface;

public interface ComponentEventsListener {

    public void onAddAccessPoint(Component component, String accessPointName);

    public void onRemoveAccessPoint(Component component, String accessPointName);

}
