/*
 * Class manager whose descriptor keys also carry the container's parent name, passed to the
 * three-argument key method inherited from ClassManagerImpl.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.trace.ClassManager;

class AtlasClassManagerImpl extends ClassManagerImpl implements ClassManager {

    protected AtlasClassManagerImpl(GenericContainer container) {
        super(container);
    }

    @Override
    protected String getClassDescriptorKey(String className, String version) {
        // Two managers under different parents therefore get distinct keys for the same class name
        // and version.
        return getClassDescriptorKey(container.getParentName(), className, version);
    }
}
