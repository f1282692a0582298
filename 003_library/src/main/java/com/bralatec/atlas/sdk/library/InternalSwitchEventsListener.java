/*
 * Notifies a switch change, passing the old and the new alternative.
 */
package com.bralatec.atlas.sdk.library;

interface InternalSwitchEventsListener {
    void onChangeSwitchState(AlternativeEntity oldState, AlternativeEntity newState);
}
