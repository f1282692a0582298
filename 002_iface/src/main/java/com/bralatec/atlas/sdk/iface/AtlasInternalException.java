/*
 * Adds an integer return code to the abstract description every SDK error supplies.
 */
package com.bralatec.atlas.sdk.iface;

public abstract class AtlasInternalException extends AtlasException {
    private static final long serialVersionUID = 986247123L;

    public abstract int getRetCode();
}
