/*
 * Notifies that a union changed; the callback carries no details.
 */
package com.bralatec.atlas.sdk.library;

interface InternalUnionEventsListener {
    void onChangeUnion();
}
