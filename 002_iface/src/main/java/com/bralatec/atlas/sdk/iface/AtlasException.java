/*
 * Abstract checked base for SDK errors, where each subclass or anonymous instance must supply a
 * readable text through getDescription.
 */
package com.bralatec.atlas.sdk.iface;

public abstract class AtlasException extends java.lang.Exception {
    private static final long serialVersionUID = 45098791456L;

    public AtlasException() {
        super();
    }

    public AtlasException(Throwable cause) {
        super(cause);
    }

    public abstract String getDescription();
}
