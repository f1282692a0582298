/*
 * Functional part with a common section and named instances that can be listed, checked and
 * fetched; registered listeners hear of instances added or removed.
 */
package com.bralatec.atlas.entity.iface;

public interface FunctionalPart extends Element {

    public FunctionalPartCommon getCommon();

    public String[] getInstanceNames();

    public FunctionalPartInstance getInstance(String instanceName);

    public boolean hasInstance(String instanceName);

    void addEventsListener(FunctionalPartEventsListener listener);

    void removeEventsListener(FunctionalPartEventsListener listener);

}
