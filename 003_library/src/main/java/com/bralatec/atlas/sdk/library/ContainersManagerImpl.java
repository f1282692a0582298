/*
 * Resolves a container's parent. Only a SessionContainer whose context has a parent succeeds; each
 * missing link raises AtlasExceptionImpl with its own message. One shared instance is exposed
 * through getInstance, and the private constructor prevents any other.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.AtlasException;
import com.bralatec.atlas.sdk.iface.containers.Container;
import com.bralatec.atlas.sdk.iface.containers.ContainersManager;

class ContainersManagerImpl implements ContainersManager {

    private ContainersManagerImpl() {
    }

    public Container findParentContainer(Container invoker)
            throws AtlasException {
        if (invoker == null) {
            throw new AtlasExceptionImpl("Container is null.");
        }
        // The invoker must be a SessionContainer with a context, otherwise an exception is thrown.
        return getParent(invoker);
    }

    /**
     * Checks type, then context, then parent, so the message names the first missing link.
     */
    private GenericContainer getParent(Container invoker) throws AtlasExceptionImpl {

        if (!(invoker instanceof SessionContainer)) {
            throw new AtlasExceptionImpl("Container is not SessionContainer.");
        }
        SessionContainer sc = (SessionContainer) invoker;
        ContainerContext cc = sc.containerContext;
        if (cc == null) {
            throw new AtlasExceptionImpl("sc.containerContext is null.");
        }
        GenericContainer parent = cc.getParent();
        if (parent == null) {
            throw new AtlasExceptionImpl("parent is null.");
        }
        return parent;
    }
    /**
     * Created eagerly when the class is initialized.
     */
    private static final ContainersManager INSTANCE = new ContainersManagerImpl();

    static ContainersManager getInstance() {
        return INSTANCE;
    }
}
