/*
 * Notifies a variable value change, passing the old and the new value.
 */
package com.bralatec.atlas.sdk.library;

interface InternalVariableEventsListener {
    void onChangeValue(ValueImpl oldValue, ValueImpl newValue);
}
