/*
 * Drives the two-stage statistics pipeline, and subclasses supply the per-type arithmetic through
 * the abstract hooks. processValue folds a sample into the open step. preProcessResult closes a
 * step on each call in second mode, or in minute mode once a minute of wall-clock time has passed.
 * onChangeStatisticsInterval closes any partial step, writes the interval result and resets. Event
 * pre-processing has no steps and closes its single step at the end of the interval. The count,
 * pre_count, seconds and mseconds fields and the two first-write flags are shared with the
 * subclasses. lock and unlock expose a ReentrantLock that none of these methods takes themselves.
 */
package com.bralatec.atlas.sdk.library;

import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;

import ru.bralatec.mibsdk.local.LocalClient;

abstract class StatisticsEntityImpl implements StatisticsEntity {

    private String path;
    private int type;
    private int processing;
    /**
     * first_write re-arms sample-level replacement of pre_buffer in event mode; pre_first_write
     * re-arms step-level replacement of buffer.
     */
    private boolean first_write = true;
    private boolean pre_first_write = true;

    private int pre_processing;    
    /**
     * count holds the closed steps in the interval, or the sample count in event avg; pre_count
     * holds samples in the open step.
     */
    protected int count = 0;
	protected int pre_count = 0;
	private ReentrantLock lock;
	private LocalClient lc;	
	private DebugStatisticsEntity debug_statistics_entity;
	
	private boolean removed = false;
	/**
	 * seconds counts preProcessResult calls since the last closed step and is used as elapsed
	 * seconds; mseconds is the wall-clock time the current step began.
	 */
	protected long seconds = 0;
    protected long mseconds = 0;
    protected boolean reseted = false;
    
    
    private long rate_interval_msec = 0;
    
    // second pre-processing aggregates every second, minute pre-processing every minute
    private void setRateIntervalMillisec() {
    // Event pre-processing leaves the interval at 0; preProcessResult never uses it in that mode.
    switch (pre_processing) {
             case StatisticsParameters.stat_entity_pre_processing_second:
                  rate_interval_msec = 1000;
                  break;
             case StatisticsParameters.stat_entity_pre_processing_minute:
                  rate_interval_msec = 60000;
                  break;
         }
    }

    protected StatisticsEntityImpl(String path, int type, int processing, int pre_processing, LocalClient lc){
        lock = new ReentrantLock();
        this.processing = processing;
        this.pre_processing = pre_processing;
        this.path = path;
        this.type = type;
        this.lc = lc;        
        setRateIntervalMillisec();             
        mseconds = System.currentTimeMillis();
    }
    
    protected StatisticsEntityImpl(StatisticsEntityImpl impl){
    	// The copy gets its own lock, and the first-write flags and debug entity are not carried
    	// over.
    	lock = new ReentrantLock();
    	this.processing = impl.processing;
    	this.pre_processing = impl.pre_processing;
    	this.path = impl.path;
    	this.type = impl.type;
    	this.count = impl.count;
    	this.pre_count = impl.pre_count;
    	this.lc = impl.lc;    	
    	this.removed = impl.removed;
    	setRateIntervalMillisec();    	
    	this.mseconds = impl.mseconds;
    	this.seconds = impl.seconds;
    	this.reseted = impl.reseted;
    }
    
    @Override
    public void onChangeStatisticsInterval(int si) {
    	// Restarts the step timer at the interval boundary before the partial step is closed.
    	mseconds = new Date().getTime();
        if (pre_processing != StatisticsParameters.stat_entity_pre_processing_event) {
            // Counting the partial step first gives processResult a count above zero, so it does
            // not merge a second time.
            count++;
            // Scaling runs before the merge, so the extrapolated pre_buffer is what enters buffer.
            correctPartialResult(si);
            preProcessResult_i();
            // The next step counts its seconds from the interval boundary, as mseconds does.
            seconds = 0;
        }        
        processResult();
        // Reset follows the write, so the next interval starts with empty non-counter buffers and
        // fresh flags.
        reset();   
    }

    @Override
    public void lock(){
        lock.lock();
    }

    @Override
    public void unlock(){
        lock.unlock();
    }

    @Override
    public int getType(){
        return type;
    }

    @Override
	public int getProcessing(){
        return processing;
    }

    public int getPreProcessing(){
        return pre_processing;
    }

    @Override
	public boolean isRemoved() {
		return removed;
	}

	@Override
    public void setRemoved(boolean rem) {
		this.removed = rem;
	}

    @Override
	public String getPath(){
        return path;
    }

    protected boolean isFirstWrite(){
        return first_write;
    }

    protected void setFirstWrite(boolean first_write){
        this.first_write = first_write;
    }

    protected boolean isPreFirstWrite(){
        return pre_first_write;
    }

    protected void setPreFirstWrite(boolean pre_first_write){
        this.pre_first_write = pre_first_write;
    }


    // processing: 0 sum, 1 counter, 2 avg, 3 max, 4 min
    @Override
	public void processValue(){
        // A processing value outside the five cases adds nothing.
        switch (processing) {
            case StatisticsParameters.stat_entity_processing_sum:
                processSum();
                break;
            case StatisticsParameters.stat_entity_processing_counter:
                processCounter();
                break;
            case StatisticsParameters.stat_entity_processing_avg:
                processAvg();
                break;
            case StatisticsParameters.stat_entity_processing_max:
                processMax();
                break;
            case StatisticsParameters.stat_entity_processing_min:
                processMin();
                break;
        }
    }

    protected abstract void processSum();

    protected abstract void processCounter();

    protected abstract void processAvg();

    protected abstract void processMax();

    protected abstract void processMin();

    protected abstract void resetPreBuffer();

    protected abstract void correctPartialResult(int interval);


    @Override
	public void processResult(){
            // With event pre-processing samples go straight to the one step closed here;
            // first-write is cleared after it.
            if (pre_processing == StatisticsParameters.stat_entity_pre_processing_event) {
                preProcessResult_i();
                if(isPreFirstWrite()){
                    setPreFirstWrite(false);
                }
            } else if (count == 0) {
        	// If no step has been closed yet, the open step is merged so its samples reach buffer
        	// before the write.
        	preProcessResult_i();
            }

        switch (processing) {
            case StatisticsParameters.stat_entity_processing_sum:
                processResultSum();
                break;
            case StatisticsParameters.stat_entity_processing_counter:
                processResultCounter();
                break;
            case StatisticsParameters.stat_entity_processing_avg:
                processResultAvg();
                break;
            case StatisticsParameters.stat_entity_processing_max:
                processResultMax();
                break;
            case StatisticsParameters.stat_entity_processing_min:
                processResultMin();
                break;
        }
    }
	
	@Override
	public void preProcessResult(){
		// Event pre-processing ignores this call; its step is closed only in processResult.
		if(getPreProcessing() != StatisticsParameters.stat_entity_pre_processing_event){
            if(getPreProcessing() == StatisticsParameters.stat_entity_pre_processing_second){
                // In second mode, every call closes one step; seconds is 1 only during the merge.
                seconds = 1;
                count++;
                preProcessResult_i();
                seconds = 0;
            }
            else{           
                seconds += 1;
                long t_sec = new Date().getTime();                
                // Example: with mseconds at 0, a call at 59999 ms only counts a second, while a
                // call at 60000 or later closes the step and restarts the timer from that call's
                // time.
                if(t_sec>=(mseconds+rate_interval_msec)){               	 
                	count++;
                    preProcessResult_i();
                    mseconds = t_sec;
                    seconds = 0;                    
                }                
            }
            
        }
        
	}

    /**
     * Merges the open step into buffer; the subclass hook decides whether that is a sum or a
     * min/max comparison.
     */
    private void preProcessResult_i(){

        switch (processing) {
            case StatisticsParameters.stat_entity_processing_sum:
                preProcessResultSum();
                break;
            case StatisticsParameters.stat_entity_processing_counter:
                preProcessResultCounter();
                break;
            case StatisticsParameters.stat_entity_processing_avg:
                preProcessResultAvg();
                break;
            case StatisticsParameters.stat_entity_processing_max:
                preProcessResultMax();
                break;
            case StatisticsParameters.stat_entity_processing_min:
                preProcessResultMin();
                break;
        }
    }

    protected abstract void processResultSum();

    protected abstract void processResultCounter();

    protected abstract void processResultAvg();

    protected abstract void processResultMax();

    protected abstract void processResultMin();

    protected abstract void preProcessResultSum();

    protected abstract void preProcessResultCounter();

    protected abstract void preProcessResultAvg();

    protected abstract void preProcessResultMax();

    protected abstract void preProcessResultMin();


    protected abstract boolean checkPrevValue();

    /**
     * Writes whenever the value changed or fast statistics is off; only an unchanged value in fast
     * mode returns false.
     */
    protected boolean writeValue(){
        boolean write_value = checkPrevValue();
        if ( !write_value && ContainerEnvironment.isFastStatistics())
            return false;
        return true;
    }

    protected abstract void writeToMIB();

    /**
     * Copies made with the copy constructor share this client.
     */
    protected LocalClient getLocalClient() {
        return lc;
    }
    
    @Override
    public DebugStatisticsEntity getDebugStatisticsEntity() {
        return debug_statistics_entity;
    }

    @Override
    public void setDebugStatisticsEntity(DebugStatisticsEntity entity) {
        this.debug_statistics_entity = entity;
    }
}
