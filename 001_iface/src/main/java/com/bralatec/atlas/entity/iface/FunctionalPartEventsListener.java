/*
 * Instance callbacks: an addition delivers the instance object, while a removal gives only its
 * name.
 */
package com.bralatec.atlas.entity.iface;

public interface FunctionalPartEventsListener {

    public void onAddFunctionalPartInstance(FunctionalPart functionalPart, FunctionalPartInstance instance);

    public void onRemoveFunctionalPartInstance(FunctionalPart functionalPart, String instanceName);

}
