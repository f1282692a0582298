/*
 * Abstract marker subtype, thrown anonymously by ContainersFactoryDelegat when the library reports
 * implementation version zero.
 */
package com.bralatec.atlas.sdk.iface;

public abstract class AtlasNotImplementedException extends AtlasException {
    private static final long serialVersionUID = 7233197533709563882L;

    public AtlasNotImplementedException() {
        super();
    }

}
