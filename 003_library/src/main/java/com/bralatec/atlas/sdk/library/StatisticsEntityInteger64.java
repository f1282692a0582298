/*
 * Holds a long statistic in the same pipeline as the int variant: setCurrentValue records a
 * sample, the process methods fold it into pre_buffer, the preProcessResult methods carry
 * pre_buffer into buffer, and the processResult methods write buffer with setInt64Value. The
 * processing code picks sum, counter, average, max or min behaviour at each stage. The
 * pre-processing code (second, minute, event) decides whether max, min and average work on single
 * samples or on period totals.
 */
package com.bralatec.atlas.sdk.library;

import ru.bralatec.mibsdk.MibException;
import ru.bralatec.mibsdk.local.LocalClient;

class StatisticsEntityInteger64 extends StatisticsEntityImpl{
    /**
     * current is never cleared, so every process call adds or compares the same latest sample
     * again.
     */
    private long current = 0;
    private long buffer = 0;
    private long pre_buffer = 0;

    /**
     * Remembers the last successfully written long; checkPrevValue returns true when buffer
     * differs from it.
     */
    class PrevValueInteger64{
        private long prev_value = 0;

        protected long getPrevValue() {
            return prev_value;
        }

        protected void setPrevValue(long prev_value) {
            this.prev_value = prev_value;
        }
    }
    private PrevValueInteger64 prev_value = new PrevValueInteger64();

    @Override
    protected boolean checkPrevValue(){
        return (buffer != prev_value.getPrevValue());
    }

    @Override
    protected void writeToMIB(){
        if (writeValue()){
            try {
                // prev_value is updated only after a successful write.
                super.getLocalClient().setInt64Value(getPath(), buffer, null, 2049);
                prev_value.setPrevValue(buffer);
            } catch (MibException ex) {
            }
        }
    }

    protected StatisticsEntityInteger64(String path, int processing, int pre_processing, LocalClient lc){
        super(path, StatisticsParameters.stat_entity_type_integer64, processing, pre_processing, lc);
    }

    protected StatisticsEntityInteger64(StatisticsEntityInteger64 impl){
        super(impl);
        current = impl.current;
        pre_buffer = impl.pre_buffer;
        buffer = impl.buffer;
        // Shares the source's prev-value holder by reference rather than creating a new one.
        prev_value = impl.prev_value;
    }

    protected synchronized void setCurrentValue(long value){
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
       // Event mode keeps the largest sample, and the first-write flag lets the first sample win
       // even if negative, e.g. -4 then -9 keeps -4. Second and minute modes sum instead.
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
       // Same as processMax but keeps the smallest sample; the flag keeps a leftover 0 from
       // beating positive samples.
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
        // Sum results restart from zero each interval.
        buffer = 0;
    }

    @Override
    protected void processResultCounter(){
        // Without clearing buffer, the counter accumulates across intervals: totals 3 and 4 are
        // published as 3 and 7.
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
            buffer = (long)result;
        };

    }

    // Rescales the accumulated pre-buffer to a per-second (or per-minute) rate over the elapsed seconds
    @Override
    protected void correctPartialResult(int si){
        double rc = 1;
        if (getPreProcessing() == StatisticsParameters.stat_entity_pre_processing_minute){
            rc = 60;
        }
        // rc becomes min(60 or 1, si). Example: pre_buffer 90 over 30 seconds in minute mode with
        // si 300 gives 90/30*60 = 180. Results between 0 and 1 become 1, others truncate toward
        // zero, and seconds of 0 or less leave pre_buffer as is.
        if (rc > si) rc = si;
        if (seconds > 0){
            double result = (double) pre_buffer / seconds;
            result = result * rc;
            pre_buffer = (result > 0) && (result < 1) ? 1 : (long)result;
        }
    }

    @Override
    protected void processResultAvg(){
        if (count > 0){
            // Long division truncates, so 10 over 3 gives 3; with count 0 the sum itself is
            // written.
            buffer /= count;
        }
        writeToMIB();
        count = 0;
        buffer = 0;
    }

    @Override
    protected void processResultMax(){
        writeToMIB();
        // Rearming pre-first-write in event mode makes the next interval's first value replace
        // buffer.
        if (getPreProcessing() == StatisticsParameters.stat_entity_pre_processing_event){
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
        // Only event mode copies the sample count from pre_count; other modes leave count
        // untouched here.
        if (getPreProcessing() == StatisticsParameters.stat_entity_pre_processing_event){
            count = pre_count;
        }
        pre_buffer = 0;
        pre_count = 0;
    }

    @Override
    protected synchronized void preProcessResultMax(){
        // The pre-first-write flag forces the first period value in even when buffer still holds
        // 0. Setting first-write afterwards makes processMax restart with the next sample.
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
        // Counters keep their totals across a reset. Other modes zero buffer, and zero pre_buffer
        // only in event mode.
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
        // Counter entities keep pre_buffer, pre_count and the flag unchanged.
        if (getProcessing() != StatisticsParameters.stat_entity_processing_counter){
            pre_buffer = 0;
            pre_count = 0;
            setPreFirstWrite(true);
        }
    }
}
