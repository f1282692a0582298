/*
 * Read-only view of the branch a Switch returns from readAlternative, giving access to its groups.
 */
package com.bralatec.atlas.sdk.iface.mib;

public interface Alternative {
	
	Group getGroup();
	boolean hasValue();
	Object getSwitchState(Class<?> enumClass);
	Group getGroup(String name);
}
