/*
 * Receives notice of a group being added, a group removed by name, and its own removal.
 */
package com.bralatec.atlas.sdk.library;

interface InternalGroupEventsListener {
    void onAddGroup(GroupEntity group);
    void onRemoveGroup(String groupName);
    void onRemove();
}
