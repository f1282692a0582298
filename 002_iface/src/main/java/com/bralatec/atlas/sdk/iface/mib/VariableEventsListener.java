/*
 * Callback that receives the variable together with its old and new Value.
 */
package com.bralatec.atlas.sdk.iface.mib;

public interface VariableEventsListener {

	void onChangeValue(Variable variable, Value oldValue, Value newValue);
}
