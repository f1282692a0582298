/*
 * Read view of one statistics setting, with its own read/write lock and a changed flag that
 * callers can clear.
 */
package com.bralatec.atlas.sdk.library;

interface DebugStatisticsSetting {
  String getName();
  
  String getVariablePath();
  
  int getStatisticsInterval();
  
  int getRateInterval();
  
  int getWindowInterval();
  
  boolean isDeleted();
  
  void readLock();
  
  void readUnlock();
  
  void writeLock();
  
  void writeUnlock();
  
  boolean isChanged();
  
  void resetChanged();
}
