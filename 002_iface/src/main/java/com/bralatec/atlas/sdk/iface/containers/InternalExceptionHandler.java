/*
 * Callback that receives AtlasInternalException instances, each carrying an integer return code.
 */
package com.bralatec.atlas.sdk.iface.containers;

import com.bralatec.atlas.sdk.iface.AtlasInternalException;

public interface InternalExceptionHandler {
    public void onInternalException(AtlasInternalException ex);
}
