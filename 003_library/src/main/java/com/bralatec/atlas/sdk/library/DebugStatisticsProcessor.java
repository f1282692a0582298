/*
 * Keeps a path-keyed registry of statistics entities and, once a second, snapshots them and hands
 * the copies to its own queue thread for result processing. onSecondTimer first lets each live
 * entity pre-process under its own lock, then copies each live entity by type and pushes the
 * copies as one message. onHandleMessage later runs processResult on those copies on the queue
 * thread, so result work never holds the registry lock. Add, remove, reset and enable calls come
 * from other threads and take the registry write or read lock. The per-entity lock() protects
 * entity state while it is read or changed.
 */
package com.bralatec.atlas.sdk.library;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class DebugStatisticsProcessor extends QueueThread {
  // map of variables path to DebugStatistics
  // for direct add/remove/getting DebugStatistics from map
  private final Map<String, DebugStatisticsEntity> debug_statistics_entities
      = new HashMap<String, DebugStatisticsEntity>();
  
  /**
   * Guards only the map structure: the write lock is used for add and remove, the read lock for
   * iteration and lookup. Entity fields are guarded separately by each entity's own lock().
   */
  private final ReentrantReadWriteLock rwlock = new ReentrantReadWriteLock();
  private final ReentrantReadWriteLock.ReadLock read_lock  = rwlock.readLock();
  private final ReentrantReadWriteLock.WriteLock write_lock = rwlock.writeLock();
  
  /**
   * Id that marks a ProcessDebugStatisticsMessage in onHandleMessage; messages with any other id
   * are ignored there.
   */
  private final static int process_debug_statistics_id = 895;

  protected DebugStatisticsProcessor(String app_name) {
    // The thread is named from the app name and the fully qualified class name, e.g.
    // "app.com.bralatec.atlas.sdk.library.DebugStatisticsProcessor".
    super.start(app_name+"."+getClass().getName());
  }
  
  void close() {
    super.stop();
  }
  
  protected void addEntity(DebugStatisticsEntity entity) {
    write_lock.lock();
    try {
      String path = entity.getPath();
      // An entity already registered under the same path is replaced and dropped from the map.
      debug_statistics_entities.put(path, entity);

      // Runs while the write lock is held; any Throwable is swallowed, so the entity stays
      // registered even if writing to the MIB fails.
      entity.writeToMIB();
    }
    catch (Throwable ex) {
    }
    finally {
      write_lock.unlock();
    }
  }

  protected void removeEntity(String path) {
    write_lock.lock();
    try {
      // Removes only an exact key match; removeEntityByPath removes by prefix.
      debug_statistics_entities.remove(path);
    }
    catch (Throwable ex) {
    }
    finally {
      write_lock.unlock();
    }
  }

  void removeEntityByPath(String path) {
    write_lock.lock();
    try {
      // Removing through the iterator avoids ConcurrentModificationException while the key set is
      // being walked.
      Iterator<String> it = debug_statistics_entities.keySet().iterator();
      while (it.hasNext()) {
        String pt = it.next();
        // Plain string prefix match: for path "a.b", the keys "a.b", "a.b.x" and also "a.bc" are
        // all removed.
        if (pt.startsWith(path)) {
          it.remove();
        }
      }
    }
    finally {
      write_lock.unlock();
    }
  }
  
  /**
   * Builds independent copies so processing can run with no registry or entity lock held; an
   * entity whose type matches no case is left out of the list.
   */
  private List<DebugStatisticsEntity> getEntityCopiesList() {
    List<DebugStatisticsEntity> result = new LinkedList<DebugStatisticsEntity>();
    read_lock.lock();
    try {
      Set<Map.Entry<String, DebugStatisticsEntity>> entries = debug_statistics_entities.entrySet();

      for (Map.Entry<String, DebugStatisticsEntity> entry : entries) {
        DebugStatisticsEntity entity = entry.getValue();
        // Entities flagged as removed are skipped even while they are still in the map.
        if (!entity.isRemoved()) {
          // Holding the entity lock during the copy constructor keeps the copy consistent with
          // concurrent updates.
          entity.lock();
          try {
            switch (entity.getType()) {
              case StatisticsParameters.stat_entity_type_double:
                result.add(new DebugStatisticsEntityDouble((DebugStatisticsEntityDouble)entity));
                break;
              case StatisticsParameters.stat_entity_type_dword:
                result.add(new DebugStatisticsEntityDword((DebugStatisticsEntityDword)entity));
                break;
              case StatisticsParameters.stat_entity_type_dword64:
                result.add(new DebugStatisticsEntityDword64((DebugStatisticsEntityDword64)entity));
                break;
              case StatisticsParameters.stat_entity_type_integer:
                result.add(new DebugStatisticsEntityInteger((DebugStatisticsEntityInteger)entity));
                break;
              case StatisticsParameters.stat_entity_type_integer64:
                result.add(new DebugStatisticsEntityInteger64((DebugStatisticsEntityInteger64)entity));
                break;
            }
          }
          catch(Throwable ex) {
          }
          finally {
            entity.unlock();
          }
        }
      }
    }
    finally {
      read_lock.unlock();
    }
    
    return result;
  }

  /**
   * Called each second from DebugStatisticsThread. Pre-processing runs before the copy, so the
   * snapshot already holds this second's pre-processed state.
   */
  protected void onSecondTimer() {
    preProcessStatistics();
    // The copies go onto this processor's own queue and are handled later on its thread by
    // onHandleMessage.
    queue().push(new ProcessDebugStatisticsMessage(getEntityCopiesList()));
  }
  
  private void preProcessStatistics() {
    read_lock.lock();
    try {
      Set<Map.Entry<String, DebugStatisticsEntity>> entries = debug_statistics_entities.entrySet();
      
      for (Map.Entry<String, DebugStatisticsEntity> entry : entries) {
        DebugStatisticsEntity entity = entry.getValue();
        if (!entity.isRemoved()) {
          entity.lock();
          try {
            entity.preProcess();
          }
          catch(Throwable ex) {
          }
          finally {
            entity.unlock();
          }
        }
      }
    }
    catch (Throwable ex) {
    }
    finally {
      read_lock.unlock();
    }
  }

  /**
   * Runs on the processor's queue thread over the private copies, which no other thread
   * references, so no lock is taken.
   */
  private void processStatistics(ProcessDebugStatisticsMessage msg) {
    List<DebugStatisticsEntity> entities = msg.getEntities();
    for(DebugStatisticsEntity entity : entities)
      entity.processResult();
  }

  @Override
  protected void onHandleMessage(Message msg) {
    switch(msg.getId()) {
      case process_debug_statistics_id:
        processStatistics((ProcessDebugStatisticsMessage)msg);
        break;
    }
  }
  
  /**
   * Carries one snapshot list from onSecondTimer to processStatistics.
   */
  private class ProcessDebugStatisticsMessage extends Message {
    private List<DebugStatisticsEntity> entities;
    
    protected ProcessDebugStatisticsMessage(List<DebugStatisticsEntity> entities) {
      super(process_debug_statistics_id);
      this.entities = entities;
    }
    protected List<DebugStatisticsEntity> getEntities() {
      return entities;
    }
  }

  /**
   * Looks up the exact path only; an unknown path does nothing. The removed flag is not checked
   * here.
   */
  protected void onResetValue(String path) {
    read_lock.lock();
    try {
      DebugStatisticsEntity entity = debug_statistics_entities.get(path);
      if (entity != null) {
        entity.lock();
        try {
          entity.reset();
        }
        catch(Throwable ex) {
        }
        finally {
          entity.unlock();
        }
      }
    }
    catch (Throwable ex) {
    }
    finally {
      read_lock.unlock();
    }
  }

  /**
   * Unlike the other loops, this one does not skip entities flagged as removed; each entity is
   * reset and then written back to the MIB under its own lock.
   */
  protected void onEnable() {
    read_lock.lock();
    try {
      Set<Map.Entry<String, DebugStatisticsEntity>> entries = debug_statistics_entities.entrySet();
      
      for (Map.Entry<String, DebugStatisticsEntity> entry : entries) {
        DebugStatisticsEntity entity = entry.getValue();
        if (entity != null) {
          entity.lock();
          try {
            entity.reset();
            entity.writeToMIB();
          }
          catch(Throwable ex) {
          }
          finally {
            entity.unlock();
          }
        }
      }
    }
    catch (Throwable ex) {
    }
    finally {
      read_lock.unlock();
    }
  }
}
