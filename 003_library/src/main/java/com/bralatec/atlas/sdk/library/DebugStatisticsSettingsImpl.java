/*
 * Mirrors the application's Configuration MIB group: two boolean flags (enabled, full writing) and
 * a settings table whose rows become DebugStatisticsSettingImpl objects keyed by row key. init
 * loads the existing rows, then subscribes to variable and table events. Each added or updated row
 * goes through processRecord, which classifies it as new, changed, unchanged or invalid. After
 * releasing its locks, processRecord tells the listener through onNewSetting and onRemoveSetting,
 * sending a change as a remove of the old path followed by an add. Turning enabled on switches
 * core traces on and fires onEnable. Each flag, the settings map and each setting has its own
 * read-write lock.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.containers.Container;
import com.bralatec.atlas.sdk.iface.mib.Group;
import com.bralatec.atlas.sdk.iface.mib.Table;
import com.bralatec.atlas.sdk.iface.mib.TableEventsListener;
import com.bralatec.atlas.sdk.iface.mib.TableRecord;
import com.bralatec.atlas.sdk.iface.mib.Value;
import com.bralatec.atlas.sdk.iface.mib.Variable;
import com.bralatec.atlas.sdk.iface.mib.VariableEventsListener;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class DebugStatisticsSettingsImpl implements TableEventsListener, DebugStatisticsSettings, VariableEventsListener {
  private static final String COMPONENTS_GROUP = "Components";
  private static final String INSTANCES_GROUP = "Instances";
  private static final String ENABLED_VAR = "DebugStatisticsEnabled";
  private static final String FULL_WRITING_VAR = "DebugStatisticsFullWriting";
  private static final String KNAM = "StatVarName";
  private static final String CONFIGURATION_GROUP = "Configuration";
  private static final String SETTINGS_TABLE = "DebugStatisticsSettings";
  
  private static final String VARIABLE_PATH = "VariablePath";
  private static final String STATISTICS_INTERVAL = "StatisticsInterval";
  private static final String RATE_INTERVAL = "RateInterval";
  private static final String WINDOW_INTERVAL = "WindowInterval";
  
  /**
   * State codes returned by updateSetting; processRecord uses them to pick which notifications to
   * send.
   */
  private final int KEEP = 0;
  private final int DELETE = 1;
  private final int NEW = 2;
  private final int CHANGE = 3;

  private Group configuration_group;
  
  private boolean enabled = false;
  /**
   * Guards only the enabled flag; full_writing and the settings map have separate locks, so none
   * of these locks is ever held together.
   */
  private final ReentrantReadWriteLock enabled_rw_lock = new ReentrantReadWriteLock();
  private final ReentrantReadWriteLock.ReadLock enabled_read_lock = enabled_rw_lock.readLock();
  private final ReentrantReadWriteLock.WriteLock enabled_write_lock = enabled_rw_lock.writeLock();
  
  private boolean full_writing = false;
  private final ReentrantReadWriteLock full_writing_rw_lock = new ReentrantReadWriteLock();
  private final ReentrantReadWriteLock.ReadLock full_writing_read_lock = full_writing_rw_lock.readLock();
  private final ReentrantReadWriteLock.WriteLock full_writing_write_lock = full_writing_rw_lock.writeLock();
  
  private Variable enabled_var;
  private Variable full_writing_var;
  private Table settins_table;
  
  /**
   * One table row. changed starts true and is set again only by setVariablePath when the path
   * differs; the interval setters leave it alone.
   */
  private class DebugStatisticsSettingImpl implements DebugStatisticsSetting {
    private String name;
    private String variable_path;
    private int statistics_interval;
    private int rate_interval;
    private int window_interval;
 
    private ReentrantReadWriteLock rw_lock = new ReentrantReadWriteLock();
    private ReentrantReadWriteLock.ReadLock read_lock = rw_lock.readLock();
    private ReentrantReadWriteLock.WriteLock write_lock = rw_lock.writeLock();
    
    private boolean deleted = false;
    private boolean changed = true;
    
    protected DebugStatisticsSettingImpl(String name, String variable_path, int statistics_interval, int rate_interval, int window_interval) {
      this.name = name;
      this.variable_path = variable_path;
      this.statistics_interval = statistics_interval;
      this.rate_interval = rate_interval;
      this.window_interval = window_interval;
    }
    
    @Override
    public String getVariablePath() {return variable_path;}
    protected void setVariablePath(String variable_path) {
      if(!this.variable_path.equals(variable_path)) {
        this.variable_path = variable_path;
        changed = true;
      }
    }
    
    @Override
    public int getStatisticsInterval() {return statistics_interval;}
    protected void setStatisticsInterval(int statistics_interval) {this.statistics_interval = statistics_interval;}
    
    @Override
    public int getRateInterval() {return rate_interval;}
    protected void setRateInterval(int rate_interval) {this.rate_interval = rate_interval;}
    
    @Override
    public int getWindowInterval() {return window_interval;}
    protected void setWindowInterval(int window_interval) {this.window_interval = window_interval;}
    
    @Override
    public boolean isDeleted() {return deleted;}
    /**
     * One-way: no method clears deleted, so a removed setting object is never reused.
     */
    protected void setDeleted() { deleted = true; };
    
    @Override
    public void readLock() { read_lock.lock(); }
    @Override
    public void readUnlock() { read_lock.unlock(); }
    @Override
    public void writeLock() { write_lock.lock(); }
    @Override
    public void writeUnlock() { write_lock.unlock(); }
    
    @Override
    public boolean isChanged() { return changed; }
    @Override
    public void resetChanged() { changed = false; }

    @Override
    public String getName() {
      return name;
    }
  }
  
  private Container atlas_container;
  
  /**
   * Resolves Components/Instances/<app_name>/Configuration and reads the initial flag values; a
   * variable with no value leaves its flag false.
   */
  protected DebugStatisticsSettingsImpl(GenericContainer atlas_container, String app_name) {
    this.atlas_container = atlas_container;
    Group settings_group = atlas_container.getMIB().getGroup(COMPONENTS_GROUP).getGroup(INSTANCES_GROUP).getGroup(app_name);
    configuration_group = settings_group.getGroup(CONFIGURATION_GROUP);
    
    enabled_var = configuration_group.getVariable(ENABLED_VAR);
    Value enabled_value = enabled_var.readValue();
    if( enabled_value.hasValue() ) {
      enabled = enabled_value.getBool();
    }
    
    full_writing_var = configuration_group.getVariable(FULL_WRITING_VAR);
    Value full_writing_value = full_writing_var.readValue();
    if( full_writing_value.hasValue() ) {
      full_writing = full_writing_value.getBool();
    }
    
    settins_table = configuration_group.getTable(SETTINGS_TABLE);
    
    // If statistics are already enabled at startup, core traces are switched on here, because no
    // change event will arrive for that initial value.
    if( enabled ) {
      atlas_container.getCoreTraces().DebugStatisticsOn();
    }
  }
  
  /**
   * Existing rows are processed before the listeners are attached. setListener must be called
   * before init, otherwise these rows are loaded silently, because notifyAdd skips a null
   * listener.
   */
  protected void init() {
    Value keys[] = settins_table.readKeys();
    for(Value key : keys) {
      TableRecord settings_record = settins_table.readRecord(key);
      onAddRecord(settins_table, settings_record);
    }
    
    enabled_var.addEventsListener(this);
    full_writing_var.addEventsListener(this);
    settins_table.addEventsListener(this);
  }
  
  /**
   * Detaches from all three MIB objects first, then drops every setting without sending remove
   * notifications.
   */
  protected void close() {
    enabled_var.removeEventsListener(this);
    full_writing_var.removeEventsListener(this);
    settins_table.removeEventsListener(this);
    
    settings.clear();
  }
  
  /**
   * Keyed by the row key string, which is also the setting's name.
   */
  private final Map<String, DebugStatisticsSettingImpl> settings = new HashMap<String, DebugStatisticsSettingImpl>();
  private final ReentrantReadWriteLock settings_rw_lock = new ReentrantReadWriteLock();
  private final ReentrantReadWriteLock.ReadLock settings_read_lock = settings_rw_lock.readLock();
  private final ReentrantReadWriteLock.WriteLock settings_write_lock = settings_rw_lock.writeLock();

  /**
   * Each notify method copies this into a local first, so the null check and the call use the same
   * listener.
   */
  private DebugStatisticsSettingsEventsListener events_listener = null;
  
  @Override
  public void setListener(DebugStatisticsSettingsEventsListener listener) {
    events_listener = listener;
  }
  
  @Override
  public void onAddRecord(Table table, TableRecord record) {
    processRecord (record);
  }

  @Override
  public void onUpdateRecord(Table table, TableRecord old_record, TableRecord record) {
    processRecord(record);
  }

  /**
   * The setting is flagged deleted under its own write lock so holders of the
   * DebugStatisticsSetting see isDeleted. The listener is told only after the map lock is
   * released, using the setting's last variable path. An unknown key does nothing.
   */
  @Override
  public void onRemoveRecord(Table table, Value key) {
    DebugStatisticsSettingImpl setting = null;
    
    settings_write_lock.lock();
    
    try {
      String id = key.getString();
      setting = settings.get(id);
      if(setting != null) {
        settings.remove(id);
        
        setting.writeLock();
        try {
          setting.setDeleted();
        }
        catch(Throwable ex) {
        }
        finally {
          setting.writeUnlock();
        }
      }
    }
    catch(Throwable ex) {
    }
    finally {
      settings_write_lock.unlock();
    }
    
    if(setting != null) {
      String path = setting.getVariablePath();
      notifyRemove(path);
    }
  }

  /**
   * ReentrantReadWriteLock cannot upgrade a read lock, so each branch that must change the map
   * drops the read lock, takes the write lock, and in finally takes the read lock again before
   * releasing the write lock. This keeps the outer finally's read unlock balanced.
   */
  private void processRecord(TableRecord record) {
    int setting_state = KEEP;
    String id = record.getKey().getString();
    String path = null;
    DebugStatisticsSettingImpl setting = null;
    
    settings_read_lock.lock();
    
    try {
      setting = settings.get(id);
      if(setting != null) {
        // The old path is captured before updateSetting, so a CHANGE or DELETE notification
        // removes the path the listener actually knows.
        path = setting.getVariablePath();
        setting_state = updateSetting(setting, record);
        if(setting_state == DELETE) {
          settings_read_lock.unlock();
          
          try {
            settings_write_lock.lock();
            
            settings.remove(id);
          }
          catch(Throwable ex) {
          }
          finally {
            settings_read_lock.lock();
            settings_write_lock.unlock();
          }
        }
      }
      else {
        // The new setting is built before the write lock is taken. The map is checked again under
        // the lock because another thread may have inserted the same id in the gap; in that case
        // the existing setting is updated instead.
        DebugStatisticsSettingImpl new_setting = createSetting(record);
        // An invalid row with no existing setting leaves the state at KEEP and sends nothing.
        if(new_setting != null) {
          settings_read_lock.unlock();
          
          try {
            settings_write_lock.lock();
            
            setting = settings.get(id);
            if(setting == null) {
              setting = new_setting;
              settings.put(id, setting);
              setting_state = NEW;
            }
            else {
              path = setting.getVariablePath();
              setting_state = updateSetting(setting, record);
              if(setting_state == DELETE) { 
                settings.remove(id);
              }
            }
          }
          catch(Throwable ex) {
          }
          finally {
            settings_read_lock.lock();
            settings_write_lock.unlock();
          }
        }
      }
    }
    catch(Throwable ex) {
    }
    finally {
      settings_read_lock.unlock();
    }
    
    // Notifications run with no lock held. For example, a row changed from path "x" to "y" gives
    // onRemoveSetting("x") and then onNewSetting with the setting now on "y". An interval-only
    // change removes and re-adds the same path.
    if(setting != null ) {
      switch (setting_state) {
        case NEW:
          notifyAdd(setting);
          break;
        case DELETE:
          notifyRemove(path);
          break;
        case CHANGE:
          notifyRemove(path);
          notifyAdd(setting);
          break;
      }
    }
  }
  
  /**
   * Returns CHANGE if any of the four values differ, KEEP if none do, and DELETE if any of the
   * four fields has no value; in that last case the setting is also flagged deleted. The record is
   * read outside the lock; comparing and writing happen under the setting's write lock.
   */
  private int updateSetting(DebugStatisticsSettingImpl setting, TableRecord record) {
    String var_path = null;
    int statistics_interval = 0;
    int rate_interval = 0;
    int window_interval = 0;
    
    boolean ok = false;
    int result = KEEP;
    
    Value var_path_value = record.getField(VARIABLE_PATH);
    if( var_path_value.hasValue() ) {
      var_path = var_path_value.getString();
      Value statistics_interval_value = record.getField(STATISTICS_INTERVAL);
      if( statistics_interval_value.hasValue() ) {
        Value rate_interval_value = record.getField(RATE_INTERVAL);
        if( rate_interval_value.hasValue() ) {
          Value window_interval_value = record.getField(WINDOW_INTERVAL);
          if( window_interval_value.hasValue() ) {
            statistics_interval = (int)statistics_interval_value.getDword();
            rate_interval = (int)rate_interval_value.getDword();
            window_interval = (int)window_interval_value.getDword();
            ok = true;
          }
        }
      }
    }
    setting.writeLock();
    try {
      if( ok ) {
        result = KEEP;
        
        if( !setting.getVariablePath().equals(var_path) ) {
          setting.setVariablePath(var_path);
          result = CHANGE;
        }
        if( setting.getStatisticsInterval() != statistics_interval ) {
          setting.setStatisticsInterval(statistics_interval);
          result = CHANGE;
        }
        if( setting.getRateInterval() != rate_interval ) {
          setting.setRateInterval(rate_interval);
          result = CHANGE;
        }
        if( setting.getWindowInterval() != window_interval ) {
          setting.setWindowInterval(window_interval);
          result = CHANGE;
        }
      }
      else {
        setting.setDeleted();
      }
    }
    catch(Throwable ex) {
    }
    finally {
      setting.writeUnlock();
    }
    // Set after the finally block, so DELETE is returned for an invalid row even if marking the
    // setting deleted threw.
    if( !ok ) result = DELETE;
    return result;
  }
  
  /**
   * Returns null when any of the four fields has no value; the row key becomes the setting's name.
   */
  private DebugStatisticsSettingImpl createSetting(TableRecord record) {
    Value variable_path_value = record.getField(VARIABLE_PATH);
    if( variable_path_value.hasValue() ) {
      Value statistics_interval_value = record.getField(STATISTICS_INTERVAL);
      if( statistics_interval_value.hasValue() ) {
        Value rate_interval_value = record.getField(RATE_INTERVAL);
        if( rate_interval_value.hasValue() ) {
          Value window_interval_value = record.getField(WINDOW_INTERVAL);
          if( window_interval_value.hasValue() ) {
            String name = record.getKey().getString();
            String var_path = variable_path_value.getString();
            int statistics_interval = (int)statistics_interval_value.getDword();
            int rate_interval = (int)rate_interval_value.getDword();
            int window_interval = (int)window_interval_value.getDword();
            return new DebugStatisticsSettingImpl(name, var_path, statistics_interval, rate_interval, window_interval);
          }
        }
      }
    }
    return null;
  }

  private void notifyAdd(DebugStatisticsSetting setting) {
    DebugStatisticsSettingsEventsListener listener = events_listener;
    if(listener != null) listener.onNewSetting(setting);
  }

  private void notifyRemove(String path) {
    DebugStatisticsSettingsEventsListener listener = events_listener;
    if(listener != null) listener.onRemoveSetting(path);
  }

  @Override
  public boolean isEnabled() { 
    enabled_read_lock.lock();
    try {
      return enabled;
    }
    finally {
      enabled_read_lock.unlock();
    }
  }
  
  /**
   * Values without hasValue are ignored.
   */
  @Override
  public void onChangeValue(Variable variable, Value old_value, Value new_value) {
    if(variable == enabled_var) {
      if( new_value.hasValue() ) {
        boolean value = new_value.getBool();
        enabled_write_lock.lock();
        // Turning enabled off only clears this flag; turning it on also switches core traces on
        // and, after the lock is released, fires onEnable.
        enabled = value;
        try {
          if( value ) {
            ((GenericContainer) atlas_container).getCoreTraces().DebugStatisticsOn();
          }
        }
        catch(Throwable ex) {}
        finally {
          enabled_write_lock.unlock();
        }
        if( value ) {
          onNotifyEnable();
        }
      };
    }
    else 
    if(variable == full_writing_var) {
      // full_writing is only stored; no notification is sent when it changes.
      if( new_value.hasValue() ) {
        boolean value = new_value.getBool();
        full_writing_write_lock.lock();
        try {
          full_writing = value;
        }
        finally {
          full_writing_write_lock.unlock();
        }
      };
    }
  }

  @Override
  public boolean isFullWriting() {
    full_writing_read_lock.lock();
    try {
      return full_writing;
    }
    finally {
      full_writing_read_lock.unlock();
    }
  }

  private void onNotifyEnable() {
    DebugStatisticsSettingsEventsListener listener = events_listener;
    if(listener != null) { 
      listener.onEnable();
    }
  }
}
