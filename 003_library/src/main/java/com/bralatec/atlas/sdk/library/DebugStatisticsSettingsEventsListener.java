/*
 * Callbacks for a new setting, a setting removed by its variable path, and statistics being
 * enabled.
 */
package com.bralatec.atlas.sdk.library;

interface DebugStatisticsSettingsEventsListener {
  void onNewSetting(DebugStatisticsSetting setting);
  void onRemoveSetting(String values_path);
  void onEnable();
}
