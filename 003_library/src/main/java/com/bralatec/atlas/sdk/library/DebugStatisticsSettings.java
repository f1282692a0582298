/*
 * Exposes the enabled and full-writing flags and sets the listener for setting events.
 */
package com.bralatec.atlas.sdk.library;

interface DebugStatisticsSettings {
  boolean isEnabled();
  boolean isFullWriting();
  void setListener(DebugStatisticsSettingsEventsListener listener);
}
