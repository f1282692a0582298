/*
 * Callback pair for child-group changes; a removal reports only the name, not the group.
 */
package com.bralatec.atlas.sdk.iface.mib;

public interface GroupEventsListener {
	
	void onAddGroup(Group parent,Group newGroup);
	void onRemoveGroup(Group parent,String name); 

}
