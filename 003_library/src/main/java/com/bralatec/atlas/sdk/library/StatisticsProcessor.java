/*
 * Holds the statistics entity sets registered by path and drives their periodic work on two
 * threads. Second and minute timer callbacks run on the caller's thread: they notify pre-process
 * listeners, then call preProcessResult on each non-removed entity. onTimer only queues a
 * SetProcessMessage. The queue thread then snapshots all entities with reset and runs
 * processResult on the copies, skipping paths removed during that run. Locks are taken in the
 * order processor lock, set lock, entity lock, and the listener set has its own lock that is
 * released before any listener runs.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.containers.StatisticsPreProcessListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

class StatisticsProcessor extends QueueThread
{
    protected static final int const_time_period = 60; //seconds
    /**
     * Period carried by the last processed message. It starts at the 60-second default and is
     * replaced on the queue thread before each run.
     */
    private int time_period = const_time_period;
    
    protected static final int const_minute_time_period = 60; //seconds
    protected static final int const_second_time_period = 1; //seconds
    
    /**
     * Keyed by the path given to addEntitiesSet, so a second set under the same path replaces the
     * first; every access in this class holds lock.
     */
    private Map<String, StatisticsEntitiesSet> entities = new HashMap<>();
    private ReentrantLock lock = new ReentrantLock();
    
    /**
     * Guarded by lLock rather than lock, so registering a listener does not wait on a pass over
     * the entities.
     */
    private Set<StatisticsPreProcessListener> listeners = new HashSet<>();
    private ReentrantLock lLock = new ReentrantLock();
    
    /**
     * Paths removed while processStatistics is running, used to skip copies whose originals were
     * removed after the snapshot was taken.
     */
    private final Zombies zombies = new Zombies();
    
    protected StatisticsProcessor(String app_name) 
    {
        super.start(app_name+"."+this.getClass().getName());        
    }
    
    void close() 
    {
        super.stop();
    }

    private void setTimePeriod(int period)
    {
        time_period = period;
    }
    
    protected int getTimePeriod()
    {
        return time_period;
    }
    
    /**
     * Any failure from put is discarded, and the lock is released in finally either way.
     */
    protected void addEntitiesSet(String path, StatisticsEntitiesSet entities_set) 
    {
        lock.lock();
        try {
            entities.put(path, entities_set);
        } catch (Throwable ex) {
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Builds a new map with one new set per path and fills it with copies of the entities not
     * marked removed. With reset true, each original is reset right after it is copied. A set's
     * write lock covers its whole copy, and each entity's own lock covers both its copy and its
     * reset, so the copied value and the reset belong to the same moment. An entity whose type
     * matches no case is not copied but is still reset. For example, a set holding one live double
     * and one removed integer yields a set with a single StatisticsEntityDouble copy.
     */
    private Map<String, StatisticsEntitiesSet> duplicateEntities(boolean reset) 
    {
        Map<String, StatisticsEntitiesSet> result = new HashMap<>();
        
        lock.lock();
        try {
            Set<Entry<String, StatisticsEntitiesSet>> entries = entities.entrySet();

            for (Iterator<Entry<String, StatisticsEntitiesSet>> it = entries.iterator(); it.hasNext();) {
                Entry<String, StatisticsEntitiesSet> entry = it.next();

                String path = entry.getKey();
                StatisticsEntitiesSet entities_set = entry.getValue();

                entities_set.writeLock();
                try {
                    Iterator<StatisticsEntity> entity_it = entities_set.iterator();

                    StatisticsEntitiesSet res_set = new StatisticsEntitiesSet(); 
                    // The path gets an entry even when none of its entities is copied, so an empty
                    // set still appears in the result.
                    result.put(path, res_set); 
                    
                    while (entity_it.hasNext()) {
                        StatisticsEntity entity = entity_it.next();

                        entity.lock();
                        try {
                            if (!entity.isRemoved()) {
                                // copy the entity according to its data type
                                switch (entity.getType()) {
                                    case StatisticsParameters.stat_entity_type_double: res_set.add(new StatisticsEntityDouble((StatisticsEntityDouble)entity)); break;
                                    case StatisticsParameters.stat_entity_type_dword: res_set.add(new StatisticsEntityDword((StatisticsEntityDword)entity)); break;
                                    case StatisticsParameters.stat_entity_type_dword64: res_set.add(new StatisticsEntityDword64((StatisticsEntityDword64)entity)); break;
                                    case StatisticsParameters.stat_entity_type_integer: res_set.add(new StatisticsEntityInteger((StatisticsEntityInteger)entity)); break;
                                    case StatisticsParameters.stat_entity_type_integer64: res_set.add(new StatisticsEntityInteger64((StatisticsEntityInteger64)entity)); break;
                                }
                                if (reset) {
                                    entity.reset();
                                }
                            }
                        } finally {
                            entity.unlock();
                        }
                    }

                } finally {
                    entities_set.writeUnlock();
                }
            }
        } finally {
            lock.unlock();
        }
        
        return result;
    }
    
    /**
     * Only queues the period; the processing happens later, when the queue thread handles the
     * message.
     */
    protected void onTimer(int period)
    {
        setProcess(period);
    }
    
    /**
     * Second and minute ticks do the same pre-processing, and neither uses a period.
     */
    protected void onSecondTimer()
    {
        onPreProcessTimer();
    }
    
    protected void onMinuteTimer()
    {
        onPreProcessTimer();
    }
    
    /**
     * Passes the new interval to each non-removed entity under the processor lock and each set's
     * read lock; entities are not locked one by one here.
     */
    protected void onSetStatisticsInterval(int si) 
    {
        lock.lock();
        try {
            Set<Entry<String, StatisticsEntitiesSet>> entries = entities.entrySet();

            for (Iterator<Entry<String, StatisticsEntitiesSet>> it = entries.iterator(); it.hasNext();) {
                Entry<String, StatisticsEntitiesSet> entry = it.next();

                StatisticsEntitiesSet entities_set = entry.getValue();

                entities_set.readLock();
                try {
                    Iterator<StatisticsEntity> entity_it = entities_set.iterator();

                    while (entity_it.hasNext()) {
                        StatisticsEntity se = entity_it.next();

                        if (!se.isRemoved()) {
                            se.onChangeStatisticsInterval(si);
                        }
                    }
                } finally {
                    entities_set.readUnlock();
                }
            }
            
        } finally {
            lock.unlock();
        }
    }
    
    private void onPreProcessTimer() 
    {
        // Listeners run first, before any lock is taken, so the preProcessResult pass that follows
        // works on whatever they updated.
        callListeners();
        
        lock.lock();
        try {
            Set<Entry<String, StatisticsEntitiesSet>> entries = entities.entrySet();

            for(Iterator<Entry<String, StatisticsEntitiesSet>> it = entries.iterator(); it.hasNext();) {
                Entry<String, StatisticsEntitiesSet> entry = it.next();

                StatisticsEntitiesSet entities_set = entry.getValue();

                entities_set.readLock();
                try {
                    Iterator<StatisticsEntity> entity_it = entities_set.iterator();

                    while (entity_it.hasNext()) {
                        StatisticsEntity se = entity_it.next();

                        if (!se.isRemoved()) {
                            se.preProcessResult();
                        }
                    }
                } finally {
                    entities_set.readUnlock();
                }
            }
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * Message id that onHandleMessage matches to route a SetProcessMessage to processStatistics.
     */
    private static final int set_process_id = 893;
    private void setProcess(int period) 
    {
        queue().push(new SetProcessMessage(period));
    }
    
    class SetProcessMessage extends Message
    {
        private int period = 0;
        
        protected SetProcessMessage(int period)
        {
            super(set_process_id);
            
            this.period = period;
        }
        
        protected int getPeriod()
        {
            return this.period;
        }
    }
    
    /**
     * Runs on the queue thread. Zombies is active from before the snapshot until the end of the
     * run, so a removePath call anywhere in that window marks its path, and matching copies are
     * skipped even though the snapshot still holds them.
     */
    private void processStatistics(int period) 
    {
        setTimePeriod(period);
                
        zombies.start();
        try {            
            // work on a copy so the original entities are not locked for long
            Set<Entry<String, StatisticsEntitiesSet>> entries = duplicateEntities(true).entrySet();

            // The interval-expire entry is written only when stat logging is on and at least one
            // path is registered, tagged with this processor's hash code.
            if (ContainerEnvironment.isStatLogMode() && !entries.isEmpty()) {
                //logger debug
                ContainerEnvironment.getStatLogger().writeStatisticsIntervalExpire("hash="+String.valueOf(StatisticsProcessor.this.hashCode()));
            }

            for (Iterator<Entry<String, StatisticsEntitiesSet>> it = entries.iterator(); it.hasNext();) {
                Entry<String, StatisticsEntitiesSet> entry = it.next();

                StatisticsEntitiesSet entities_set = entry.getValue();

                Iterator<StatisticsEntity> entity_it = entities_set.iterator();

                while (entity_it.hasNext()) {
                    StatisticsEntity se = entity_it.next();

                    // Zombie matching is by prefix: a removed path '/S/' skips copies at '/S/a'
                    // and '/S/b/c'.
                    if (!se.isRemoved() && !zombies.contains(se.getPath())) {
                        se.processResult();
                    }
                }
            }
        } finally {
            zombies.stop();
        }
    }
    
    /**
     * Dispatches queued messages by id, and ids other than set_process_id are ignored. Any
     * Throwable from a run is logged as SEVERE instead of leaving this method.
     */
    @Override
    protected void onHandleMessage(Message msg)
    {
        try {
            switch (msg.getId()) {
                case set_process_id: {
                    processStatistics(((SetProcessMessage)msg).getPeriod());
                    break;
                }
            }
        }
        catch (Throwable ex) {
            Logger.getLogger(StatisticsProcessor.class.getName()).log(Level.SEVERE, "Internal exception", ex);
        }
    }

    private void callListeners()
    {
        Set<StatisticsPreProcessListener> lnrs = null;
        
        ReentrantLock l = lLock;
        l.lock();
        try {
            // The set is copied under lLock and the listeners are called after it is released. A
            // listener may therefore add or remove listeners, itself included, during its
            // callback, and such changes take effect on the next tick.
            lnrs = new HashSet<>(listeners);
        } finally {
            l.unlock();
        }
        
        for (StatisticsPreProcessListener listener : lnrs) {
            
            if (ContainerEnvironment.isStatLogMode()) {
                //logger debug
                ContainerEnvironment.getStatLogger().startCallListener(listener.getClass().getName());
            }
    
            // Only RuntimeException is caught: a failing listener is logged, its end entry is
            // still written, and the remaining listeners still run.
            try {
                listener.onPreProcessStatistics();
            }
            catch (RuntimeException e) {
                if (ContainerEnvironment.isStatLogMode()) {
                    //logger debug
                    ContainerEnvironment.getStatLogger().errorCallListener(listener.getClass().getName());
                }
                Logger.getLogger(StatisticsProcessor.class.getName()).log(Level.SEVERE, "Error in call statistics pre process listener", e);
            }
            
            if (ContainerEnvironment.isStatLogMode()) {
                //logger debug
                ContainerEnvironment.getStatLogger().endCallListener(listener.getClass().getName());
            }
        }
    }
    
    void addStatisticsPreProcessListener(StatisticsPreProcessListener listener)
    {
        ReentrantLock l = lLock;
        l.lock();
        try {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        } finally {
            l.unlock();
        }
    }
    
    void removeStatisticsPreProcessListener(StatisticsPreProcessListener listener)
    {
        ReentrantLock l = lLock;
        l.lock();
        try {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        } finally {
            l.unlock();
        }
    }

    /**
     * Uses two strings. path is recorded as a zombie for a run in progress, and each registered
     * key starting with relativePath is dropped; for example, relativePath '/S/' removes '/S/a'
     * and '/S/b'. The zombie is added before the map lock is taken, so it is in place even while a
     * snapshot holds that lock.
     */
    void removePath(String path, String relativePath) 
    {
        zombies.add(path);
        lock.lock();
        try {
            Iterator<String> it = entities.keySet().iterator();
            while (it.hasNext()) {
                String pt = it.next();
                if (pt.startsWith(relativePath)) {
                    it.remove();
                }
            }
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * Prefix set of removed paths that is filled only between start and stop. Outside that window
     * add does nothing, and the set is empty after stop.
     */
    private static class Zombies 
    {
        private final AtomicBoolean active = new AtomicBoolean(false);
        private final Set<String> zombies = new HashSet<>();
        private final ReentrantLock lock = new ReentrantLock();
        
        public void add(String zombie) 
        {
            // Checked under the lock, so stop's clear cannot run between the check and the add.
            lock.lock();
            try {
                if (active.get()) {
                    zombies.add(zombie);
                }
            } finally {
                lock.unlock();
            }
        }
        
        /**
         * True when path starts with any recorded entry; with no entries the answer is false.
         */
        public boolean contains(String path) 
        {
            lock.lock();
            try {
                Iterator<String> it = zombies.iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    if (path.startsWith(key)) {
                        return true;
                    }
                }
                return false;
            } finally {
                lock.unlock();
            }
        }
        
        public void start() 
        { 
            active.set(true); 
        }
        
        /**
         * active is cleared before the lock is taken. An add that checks the flag afterwards
         * ignores its path, while one already inside the lock finishes before the clear.
         */
        public void stop() 
        { 
            active.set(false); 
            lock.lock();
            try {
                zombies.clear(); 
            } finally {
                lock.unlock();
            }
        }
    }
}
