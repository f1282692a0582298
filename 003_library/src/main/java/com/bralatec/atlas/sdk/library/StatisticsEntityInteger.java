/*
 * Keeps one int statistic in three stages: setCurrentValue stores a sample in current, the process
 * methods fold current into pre_buffer, the preProcessResult methods move pre_buffer into buffer
 * and clear it, and the processResult methods publish buffer to the MIB at getPath() through
 * writeToMIB. The processing mode (sum, counter, average, max, min) decides which method of each
 * stage does the work. The pre-processing mode (second, minute, event) changes how max, min and
 * average combine samples. The base-class first-write flags let the first value of a period
 * replace a stored extreme whatever its size.
 */
package com.bralatec.atlas.sdk.library;

import ru.bralatec.mibsdk.MibException;
import ru.bralatec.mibsdk.local.LocalClient;

class StatisticsEntityInteger extends StatisticsEntityImpl{
    /**
     * current holds only the latest sample and is not cleared after use, so each process call adds
     * it again: with current 5, three processSum calls give pre_buffer 15.
     */
    private int current = 0;
    private int buffer = 0;
    private int pre_buffer = 0;

    /**
     * Holds the last value written successfully; checkPrevValue compares buffer with it.
     */
    class PrevValueInteger{
        private int prev_value = 0;

        protected int getPrevValue() {
            return prev_value;
        }

        protected void setPrevValue(int prev_value) {
            this.prev_value = prev_value;
        }
    }
    private PrevValueInteger prev_value = new PrevValueInteger();

    @Override
    protected boolean checkPrevValue(){
        return (buffer != prev_value.getPrevValue());
    }

    @Override
    protected void writeToMIB(){
        if (writeValue()){
            try {
                // prev_value is updated only after a successful write, so a failed write is
                // retried.
                super.getLocalClient().setLongValue(getPath(), buffer, null, 2049);
                prev_value.setPrevValue(buffer);
            } catch (MibException ex) {
            }
        }
    }

    protected StatisticsEntityInteger(String path, int processing, int pre_processing, LocalClient lc){
        super(path, StatisticsParameters.stat_entity_type_integer, processing, pre_processing, lc);
    }

    protected StatisticsEntityInteger(StatisticsEntityInteger impl){
        super(impl);
        current = impl.current;
        pre_buffer = impl.pre_buffer;
        buffer = impl.buffer;
        // The holder is assigned by reference, so the copy and its source share one
        // PrevValueInteger, and a write by either changes what both compare against.
        prev_value = impl.prev_value;
    }

    protected synchronized void setCurrentValue(int value){
        current = value;
    }

    @Override
    protected synchronized void processSum(){
        pre_buffer += current;
    }

    @Override
    protected synchronized void processCounter() {
        pre_buffer += current;
    }

    @Override
    protected synchronized void processAvg(){
        pre_buffer += current;
        pre_count++;
    }

    @Override
    protected synchronized void processMax(){
       // In event mode pre_buffer keeps the largest single sample, and isFirstWrite lets the first
       // sample win even below the starting 0, so samples -4 then -9 leave -4. In other modes
       // samples are summed, and the maximum is taken later over these period totals.
       if (getPreProcessing() == StatisticsParameters.stat_entity_pre_processing_event){
           if ((pre_buffer < current) || isFirstWrite()){
               pre_buffer = current;
               setFirstWrite(false);
           }
       } else {
           pre_buffer += current;
       }
    }

    @Override
    protected synchronized void processMin(){
       // Mirror of processMax: without the first-write flag, a period whose samples are all
       // positive would keep the leftover 0 as its minimum.
       if (getPreProcessing() == StatisticsParameters.stat_entity_pre_processing_event){
           if ((pre_buffer > current) || isFirstWrite()){
               pre_buffer = current;
               setFirstWrite(false);
           }
       } else {
           pre_buffer += current;
       }
    }

    @Override
    protected void processResultSum(){
        writeToMIB();
        buffer = 0;
    }

    @Override
    protected void processResultCounter(){
        // buffer is not cleared, so a counter keeps growing across intervals: period totals 3 then
        // 4 are written as 3 then 7.
        writeToMIB();
    }

    private void correctBuffer(){
        double rc = 1;
        if (getPreProcessing() == StatisticsParameters.stat_entity_pre_processing_minute){
            rc = 60;
        }
        double m = count / rc;
        if (m >= 1){
            double result = buffer / m;
            buffer = (int)result;
        };
    }

    // Rescales the accumulated pre-buffer to a per-second (or per-minute) rate over the elapsed seconds
    @Override
    protected void correctPartialResult(int si){
        double rc = 1;
        if (getPreProcessing() == StatisticsParameters.stat_entity_pre_processing_minute){
            rc = 60;
        }
        // rc is capped at the interval length, so minute mode with si 20 uses 20. Example:
        // pre_buffer 90 over 30 seconds in minute mode with si 300 becomes 90/30*60 = 180. A
        // positive result below 1 is raised to 1, and any other result truncates toward zero. With
        // seconds at 0 or below, pre_buffer stays unchanged.
        if (rc > si) rc = si;
        if (seconds > 0){
            double result = (double) pre_buffer / seconds;
            result = result * rc;
            pre_buffer = (result > 0) && (result < 1) ? 1 : (int)result;
        }
    }

    @Override
    protected void processResultAvg(){
        if (count > 0){
            // Integer division truncates, so buffer 10 with count 3 writes 3; with count 0 the
            // plain sum is written.
            buffer = buffer / count;
        }
        writeToMIB();
        count = 0;
        buffer = 0;
    }

    @Override
    protected void processResultMax(){
        writeToMIB();
        if (getPreProcessing() == StatisticsParameters.stat_entity_pre_processing_event){
            // Only event mode rearms the pre-first-write flag here, so the next interval's first
            // period value replaces buffer.
            setPreFirstWrite(true);
        }
        buffer = 0;
    }

    @Override
    protected void processResultMin(){
        writeToMIB();
        if (getPreProcessing() == StatisticsParameters.stat_entity_pre_processing_event){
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
        if (getPreProcessing() == StatisticsParameters.stat_entity_pre_processing_event){
            // count takes the sample count from pre_count only in event mode; otherwise it is left
            // unchanged here.
            count = pre_count;
        }
        pre_buffer = 0;
        pre_count = 0;
    }

    @Override
    protected synchronized void preProcessResultMax(){
        // isPreFirstWrite lets the interval's first period value replace buffer even while buffer
        // still holds 0. setFirstWrite(true) lets processMax restart from the next period's first
        // sample.
        if ((buffer < pre_buffer) || (isPreFirstWrite())){
            buffer = pre_buffer;
            setPreFirstWrite(false);
        }
        setFirstWrite(true);
        pre_buffer = 0;
    }

    @Override
    protected synchronized void preProcessResultMin(){
        if ((buffer > pre_buffer) || (isPreFirstWrite())){
            buffer = pre_buffer;
            setPreFirstWrite(false);
        }
        setFirstWrite(true);
        pre_buffer = 0;
    }

    @Override
    public synchronized void reset(){
        // A counter keeps both buffers so its running total survives a reset. Other modes clear
        // buffer, and clear pre_buffer only in event mode.
        if (getProcessing() != StatisticsParameters.stat_entity_processing_counter){
            buffer = 0;
            if (getPreProcessing() == StatisticsParameters.stat_entity_pre_processing_event){
                pre_buffer = 0;
            }
        }
        pre_count = 0;
        count = 0;
        setPreFirstWrite(true);
        setFirstWrite(true);
    }

    @Override
    protected void resetPreBuffer(){
        // Counters are skipped entirely, keeping their partial total and flags.
        if (getProcessing() != StatisticsParameters.stat_entity_processing_counter){
            pre_buffer = 0;
            pre_count = 0;
            setPreFirstWrite(true);
        }
    }
}
