/*
 * Aggregates 64-bit long samples for one MIB path and sends the result with setDword64Value. The
 * accumulation follows the dword entity: per-sample folding into pre_buffer, step merges into
 * buffer, and a write when the interval closes. Sums, averages, maxima and minima are then
 * cleared, while counters keep running. Values are whole numbers, and averages truncate. The last
 * successful write is kept in a prev_value holder that copies share, so fast mode can skip
 * repeats.
 */
package com.bralatec.atlas.sdk.library;

import ru.bralatec.mibsdk.MibException;
import ru.bralatec.mibsdk.local.LocalClient;

class StatisticsEntityDword64 extends StatisticsEntityImpl  {

    /**
     * current is overwritten by setCurrentValue and added once per process call.
     */
    private long current = 0;
    private long buffer = 0;
    private long pre_buffer = 0;
    /**
     * This final holder is assigned by reference in the copy constructor.
     */
    private final PrevValueDword64 prev_value;

    protected StatisticsEntityDword64(String path, int processing, int pre_processing, LocalClient lc){
        super(path, StatisticsParameters.stat_entity_type_dword64, processing, pre_processing, lc);
        this.prev_value = new PrevValueDword64();
    }

    protected StatisticsEntityDword64(StatisticsEntityDword64 impl){
        super(impl);
        this.current = impl.current;
        this.pre_buffer = impl.pre_buffer;
        this.buffer = impl.buffer;
        this.prev_value= impl.prev_value;
    }

    class PrevValueDword64{

        private long prev_value = 0;

        protected long getPrevValue() {
            return prev_value;
        }

        protected void setPrevValue(long prev_value) {
            this.prev_value = prev_value;
        }
    }

    @Override
    protected synchronized void processSum(){
        // Samples accumulate in long arithmetic, which wraps silently on overflow.
        pre_buffer += current;
    }

    @Override
    protected synchronized void processCounter(){
        pre_buffer += current;
    }

    @Override
    protected synchronized void processAvg(){
        pre_buffer += current;
        // pre_count becomes the avg divisor only with event pre-processing.
        pre_count++;
    }

    @Override
    protected synchronized void processMax(){
        if (getPreProcessing() == StatisticsParameters.stat_entity_pre_processing_event) {
            // With event pre-processing the first sample after a flush overwrites pre_buffer.
            if (pre_buffer < current || isFirstWrite()){
                pre_buffer = current;
                setFirstWrite(false);
            }
        }
        else{
            // Without event pre-processing, the step sum is compared across steps in
            // preProcessResultMax.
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

    //setting current value, which is value of mibvalue
    protected synchronized void setCurrentValue(long value){
        current = value;
    }

    @Override
    protected void processResultSum(){
        writeToMIB();
        // Clearing buffer after a sum write makes each interval report its own total.
        buffer = 0;
    }

    @Override
    protected void processResultCounter(){
        // buffer is not cleared here or in reset for counters, so each write carries the running
        // total.
        writeToMIB();
    }

    private void correctBuffer(){
        double rc = (getPreProcessing() == StatisticsParameters.stat_entity_pre_processing_minute)?60:1;
        double m = count/rc;
        if(m>=1){
            double result = buffer/m;
            buffer =  (long)(result);
        }
    }

    @Override
    protected void correctPartialResult(int interval){
        // rc is 60 for minute pre-processing and 1 otherwise, capped by the interval length. With
        // 120 collected over 30 counted seconds in minute mode and interval 60, pre_buffer becomes
        // 120/30*60 = 240.
        double rc = (getPreProcessing() == StatisticsParameters.stat_entity_pre_processing_minute)?60:1;
        if(rc > interval)
            rc = interval;
        if(seconds>0){
            double result = pre_buffer/(double)seconds;
            result *= rc;
            // A positive rate below 1 is kept as 1 rather than truncated to 0 by the cast.
            if(result > 0 && result < 1)
                result = 1;
            pre_buffer = (long)(result);
        }
    }

    @Override
    protected void processResultAvg(){
        if(count>0)
            buffer = buffer/count;
        writeToMIB();
        count = 0;
        buffer = 0;
    }

    @Override
    protected void processResultMax(){
        writeToMIB();
        if (getPreProcessing() == StatisticsParameters.stat_entity_pre_processing_event) {
            // In event mode this re-arms the step flag for the next interval; in the other modes
            // reset does it.
            setPreFirstWrite(true);
        }
        buffer = 0;
    }

    @Override
    protected void processResultMin(){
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
        buffer += pre_buffer;
        // With event pre-processing the count of samples is the divisor.
        if(getPreProcessing() == StatisticsParameters.stat_entity_pre_processing_event)
            count = pre_count;
        pre_buffer = 0;
        pre_count = 0;
    }

    @Override
    protected synchronized void preProcessResultMax(){
        // The first step after a re-arm always replaces buffer, so a min or max is not held at the
        // cleared zero.
        if(buffer < pre_buffer || isPreFirstWrite()){
            buffer = pre_buffer;
            setPreFirstWrite(false);
        }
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
        // Counters skip clearing. Event mode clears pre_buffer here because no step merge ran to
        // zero it.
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
        if(getProcessing() != StatisticsParameters.stat_entity_processing_counter){
            pre_buffer = 0;
            pre_count = 0;
            // Re-arms the step-level flag, so the next closed step starts the comparison afresh.
            setPreFirstWrite(true);
        }
    }

    @Override
    protected boolean checkPrevValue(){
        // Reports a change when buffer differs from the last successfully written value.
        if( buffer  != prev_value.getPrevValue())
            return true;
        else
            return false;
    }

    @Override
    protected void writeToMIB(){
        if( writeValue() ){
            try{
                // prev_value advances only after a successful write.
                super.getLocalClient().setDword64Value(getPath(), buffer, null, 2049);
                prev_value.setPrevValue(buffer);
            }
            catch (MibException ex) {
            }
        }
    }

}
