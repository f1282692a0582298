/*
 * SL base container whose path root is a fixed path given at construction instead of one derived
 * from the parent. It also keeps a reference to the SL container that owns it.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.Version;
import com.bralatec.atlas.sdk.iface.containers.SLContainer;

class ServiceBaseContainer
extends SLBaseContainer {
    private final String path;
	private final SLContainer thisContainer;

    ServiceBaseContainer(GenericContainer parent, String name, Version version, String path, SLContainer thisContainer, ContainerEnvironment fe) {
        super(parent, name, version, fe);
        this.path = path;
        this.thisContainer = thisContainer;
    }

    @Override
    protected void setPathRoot() {
        this.setPathRoot(this.path);
    }

    protected SLContainer getThisContainer() {
        return this.thisContainer;
    }
}
