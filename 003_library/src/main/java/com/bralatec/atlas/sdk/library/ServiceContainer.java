/*
 * SL container that remembers a path and supplies a ServiceBaseContainer as its base, passing that
 * path and itself, so the base's root is the given path.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.Version;

class ServiceContainer
extends SLContainerImpl {
    private final String path;

    ServiceContainer(String path, GenericContainer parent, ContainerEnvironment fe) {
        super(parent, fe);
        this.path = path;
    }

    protected String getPath() {
        return this.path;
    }

    /**
     * Factory hook used to build the base container. The path and this container are handed over
     * so the base can later expose its owner.
     */
    @Override
    protected BaseContainer getBaseContainer(GenericContainer parent, String name, Version version) {
        return new ServiceBaseContainer(parent, name, version, this.path, this, this.fe);
    }
}
