/*
 * Aggregates double samples for one MIB path in two stages and writes the rounded result through
 * the local client. Each sample is stored by setCurrentValue and folded into pre_buffer by a
 * process method. A preProcessResult method closes a step by merging pre_buffer into buffer. A
 * processResult method rounds buffer to two decimals, writes it and, for every mode except
 * counter, clears it at the end of the interval. The base class decides when each stage runs, and
 * prev_value lets an unchanged result be skipped in fast mode.
 */
package com.bralatec.atlas.sdk.library;

import ru.bralatec.mibsdk.MibException;
import ru.bralatec.mibsdk.local.LocalClient;

class StatisticsEntityDouble extends StatisticsEntityImpl  {

    /**
     * current is read but not consumed, so each call to a process method adds the same sample
     * again until setCurrentValue replaces it.
     */
    private double current = 0;
    /**
     * pre_buffer collects samples within one pre-processing step; buffer collects closed steps
     * within one statistics interval.
     */
    private double pre_buffer = 0;
    private double buffer = 0;
    /**
     * The copy constructor assigns the same holder, so a copy and its source share the last
     * written value.
     */
    private final PrevValueDouble prev_value;

    protected StatisticsEntityDouble(String path, int processing, int pre_processing, LocalClient lc){
        super(path, StatisticsParameters.stat_entity_type_double, processing, pre_processing, lc);
        this.prev_value = new PrevValueDouble();
    }

    /**
     * The first-write flags are not carried over: the base copy constructor leaves them at their
     * initial true.
     */
    protected StatisticsEntityDouble(StatisticsEntityDouble impl){
        super(impl);
        this.current = impl.current;
        this.pre_buffer = impl.pre_buffer;
        this.buffer = impl.buffer;
        this.prev_value = impl.prev_value;
    }

    class PrevValueDouble{

        private double prev_value = 0;

        protected double getPrevValue() {
            return prev_value;
        }

        protected void setPrevValue(double prev_value) {
            this.prev_value = prev_value;
        }
    }

    //setting current value, which is value of mibvalue
    protected synchronized void setCurrentValue(double value){
        this.current = value;
    }

    @Override
    protected synchronized void processSum(){
        // Sum and counter accumulate the same way here; they differ only in whether the result
        // stage clears buffer.
        pre_buffer += current;
    }

    @Override
    protected synchronized void processCounter(){
        pre_buffer += current;
    }

    @Override
    protected synchronized void processAvg(){
        pre_buffer += current;
        // pre_count counts samples, and it becomes the divisor only with event pre-processing.
        pre_count++;
    }

    @Override
    protected synchronized void processMax(){
        if (getPreProcessing() == StatisticsParameters.stat_entity_pre_processing_event) {
            // With event pre-processing the first sample after a flush replaces pre_buffer outright,
            // so a stale zero never wins the comparison.
            if (pre_buffer < current || isFirstWrite()){
                pre_buffer = current;
                setFirstWrite(false);
            }
        }
        else{
            // Outside event pre-processing, samples are summed here and the extreme is taken later
            // across the pre-processing steps.
            pre_buffer += current;
        }
    }

    @Override
    protected synchronized void processMin(){
        if (getPreProcessing() == StatisticsParameters.stat_entity_pre_processing_event) {
            if (pre_buffer > current || isFirstWrite()){
                pre_buffer = current;
                setFirstWrite(false);
            }
        }
        else{
            pre_buffer += current;
        }
    }

    @Override
    protected void processResultSum(){
        // Rounds to two decimals: 12.346 gives round(1234.6) = 1235, then times 0.01 gives 12.35.
        buffer = Math.round(buffer * 100) * 0.01;
        writeToMIB();
        buffer = 0;
    }

    @Override
    protected void processResultCounter(){
        // buffer is kept after the write, and reset does not clear it for counters, so the written
        // value keeps growing across intervals.
        buffer = Math.round(buffer * 100) * 0.01;
        writeToMIB();
    }
    
    private void correctBuffer(){
    	double rc = (getPreProcessing() == StatisticsParameters.stat_entity_pre_processing_minute)?60:1;
    	double m = seconds/rc;
    	if(m>=1){
    	double result = buffer/m;
    	buffer = result;
    	}
    }

    @Override
    protected void correctPartialResult(int interval){
        // Scales a partial step up to a full one. In minute mode with interval 60, 100 collected
        // over 20 counted seconds becomes 100/20*60 = 300. The scale is capped by the interval, so
        // interval 30 gives 150.
        double rc = (getPreProcessing() == StatisticsParameters.stat_entity_pre_processing_minute)?60:1;
        if(rc > interval)
        	rc = interval;
        // With no counted seconds, pre_buffer stays as it is and no division by zero occurs.
        if(seconds > 0){
        	double result = pre_buffer/seconds;
        	pre_buffer = result*rc;
        }
    }

	@Override
	protected void processResultAvg() {
		double result = 0;
        // Example: buffer 10 over count 3 gives round(1000/3) = 333, so 3.33 is written; a count
        // of 0 writes the rounded total.
        if(count>0) result = Math.round((buffer*100)/count) * 0.01;
        else result = Math.round(buffer * 100) * 0.01;
        buffer = result;
        writeToMIB();
        count = 0;
        buffer = 0;
	}


    @Override
    protected void processResultMax(){
        buffer = Math.round(buffer * 100) * 0.01;
        writeToMIB();
        if (getPreProcessing() == StatisticsParameters.stat_entity_pre_processing_event) {
            setPreFirstWrite(true);
        }
        buffer = 0;
    }

    @Override
    protected void processResultMin(){
        buffer = Math.round(buffer * 100) * 0.01;
        writeToMIB();
        if (getPreProcessing() == StatisticsParameters.stat_entity_pre_processing_event) {
            setPreFirstWrite(true);
        }
        buffer = 0;
    }

    @Override
    protected synchronized void preProcessResultSum(){
        buffer += pre_buffer;
        pre_buffer = 0;
    }

    @Override
    protected synchronized void preProcessResultCounter(){
        buffer += pre_buffer;
        pre_buffer = 0;
    }

    @Override
    protected synchronized void preProcessResultAvg(){
        // Outside event mode, the base class has already raised count once per closed step, so the
        // result is the mean of the step totals.
        buffer += pre_buffer;
        if(getPreProcessing() == StatisticsParameters.stat_entity_pre_processing_event)
        	count = pre_count;
        pre_buffer = 0;
        pre_count = 0;
    }

    @Override
    protected synchronized void preProcessResultMax(){
        // The first step of an interval replaces buffer even when it is smaller, so the zero left
        // by the last flush is never compared.
        if(buffer < pre_buffer || isPreFirstWrite()){
            buffer = pre_buffer;
            setPreFirstWrite(false);
        }
        // Re-arms the sample-level flag, so in event mode the next step's first sample replaces
        // pre_buffer.
        setFirstWrite(true);
        pre_buffer = 0;
    }

    @Override
    protected synchronized void preProcessResultMin(){
        if(buffer > pre_buffer || isPreFirstWrite()){
            buffer = pre_buffer;
            setPreFirstWrite(false);
        }
        setFirstWrite(true);
        pre_buffer = 0;
    }

    @Override
    public synchronized void reset(){
        // Counters keep buffer across intervals. Only event mode also clears pre_buffer here; in
        // the other modes onChangeStatisticsInterval has already merged pre_buffer and zeroed it.
        if(getProcessing() != StatisticsParameters.stat_entity_processing_counter){
            buffer = 0;
            if(getPreProcessing() == StatisticsParameters.stat_entity_pre_processing_event)
                pre_buffer = 0;
        }
        pre_count = 0;
        count = 0;
        setPreFirstWrite(true);
        setFirstWrite(true);
    }

    @Override
    protected void resetPreBuffer(){
        // Counters are left alone here, as in reset.
        if(getProcessing() != StatisticsParameters.stat_entity_processing_counter){
            pre_buffer = 0;
            pre_count = 0;
        }
    }

    @Override
    protected boolean checkPrevValue(){
        // Uses exact double equality against the last successfully written value.
        if( buffer  != prev_value.getPrevValue())
            return true;
        else
            return false;
    }

    @Override
    protected void writeToMIB(){
        // Skips the write only when the value is unchanged and fast statistics is on.
        if( writeValue() ){
            try{
                // prev_value is updated only after a successful write, so a failed value is
                // written again.
                super.getLocalClient().setDoubleValue(getPath(), buffer, null, 2049);
                prev_value.setPrevValue(buffer);
            }
            catch (MibException ex) {
            }
        }
    }

}
