/*
 * Long form of the debug statistic, matching the int form step for step but using long buffers and
 * writing through setInt64Value. Each sample goes through setCurrentValue into pre_buffer, buffer
 * or values_list according to the processing kind. The preProcess hooks fold each second into
 * buffer, and the processResult hooks set result from buffer or its average before writeToMIB.
 * values_list holds per-second sums for sum/avg with a window and for max/min with a rate
 * interval, or raw samples for max/min with only a window.
 */
package com.bralatec.atlas.sdk.library;

import java.util.LinkedList;
import java.util.List;

import ru.bralatec.mibsdk.MibException;

class DebugStatisticsEntityInteger64 extends DebugStatisticsEntityImpl
{
	private long current_value = 0L;
	
	private long buffer = 0L; // результирующий буфер, записывается в MIB
	private long pre_buffer = 0L; // промежуточный буфер, ресет после частоты
	
	private PrevValueInteger64 prev_value = null;
	
	private long result;
	
	private List<Long> values_list = null;
	
	class PrevValueInteger64
	{
		private double prev_value = 0.;
		
		protected double getPrevValue()
		{
			return this.prev_value;
		}
		
		protected void setPrevValue(double prev_value)
		{
			this.prev_value = prev_value;
		}
	}
	
	protected DebugStatisticsEntityInteger64(String path, DebugStatisticsSettings settings, StatisticsEntityImpl statistics_entity, String name, int si, int ri, int wi)
	{
		super(path, settings, statistics_entity, name, si, ri, wi);
		
		switch(getProcessing()) {
		case StatisticsParameters.stat_entity_processing_counter:
			break;
		case StatisticsParameters.stat_entity_processing_sum:
			if(wi > 0) values_list = new LinkedList<Long>();
			break;
		case StatisticsParameters.stat_entity_processing_avg:
		case StatisticsParameters.stat_entity_processing_max:
		case StatisticsParameters.stat_entity_processing_min:
			if(wi > 0 || ri > 0) values_list = new LinkedList<Long>();
			break;
		}
		
		prev_value = new PrevValueInteger64();
	}
	
	// clone constructor 
	protected DebugStatisticsEntityInteger64(DebugStatisticsEntityInteger64 impl) {
		super(impl);
		this.buffer = impl.buffer;
		this.pre_buffer = impl.pre_buffer;
		this.prev_value = impl.prev_value;
		// Shares the PrevValueInteger64 holder with the source but deep-copies values_list;
		// current_value and result start at zero.
		if(impl.values_list != null) this.values_list = new LinkedList<Long>(impl.values_list);
	}

	protected void setCurrentValue(long value) {
		current_value = value;
	}
	
	@Override
	protected void processSum() {
		pre_buffer = pre_buffer + current_value;
	}
	
	@Override
	protected void processCounter() {
		buffer = buffer + current_value;
	}
	
	@Override
	protected void processAvg() {
		pre_buffer = pre_buffer + current_value;
	}
	
	@Override
	protected void processMax() {
		// A rate interval sums samples per second; only a window keeps raw samples; with neither a
		// running maximum is kept, and the first sample always replaces buffer.
		if(ri>0) {
			pre_buffer = pre_buffer + current_value;
		} else {
			if(wi>0) {
				values_list.add(current_value);
			} else {
				if(current_value>buffer || isFirstWrite()) {
					buffer = current_value;
					setFirstWrite(false);
				}
			}
		}
	}
	
	@Override
	protected void processMin() {
		if(ri>0) {
			pre_buffer = pre_buffer + current_value;
		} else {
			if(wi>0) {
				values_list.add(current_value);
			} else {
				if(current_value<buffer || isFirstWrite()) {
					buffer = current_value;
					setFirstWrite(false);
				}
			}
		}
	}
	
	@Override
	protected void processResultSum() {
		result=buffer;
		this.writeToMIB();
	}
	
	@Override
	protected void processResultCounter() {
		result=buffer;
		this.writeToMIB();
	}
	
	@Override
	protected void processResultAvg() {
		if(ri>0) {
			// Rate intervals seen, rounded up with a floor of 1: seconds_count=31 with ri=10 gives
			// 4, and seconds_count=10 gives 1.
			long rate_intervals = (seconds_count>0)?seconds_count:1;
			long mod = seconds_count % ri;
			rate_intervals = rate_intervals / ri;
			if(mod>0 || rate_intervals==0) rate_intervals++;
			result=buffer / rate_intervals;
		} else {
			// count is the sample count in the window or since reset; when it is 0 the old result
			// is written again, and long division truncates.
			if(count>0) result=buffer/count;
		}
		this.writeToMIB();
	}
	
	@Override
	protected void processResultMax() {
		result=buffer;
		this.writeToMIB();
	}
	
	@Override
	protected void processResultMin() {
		result=buffer;
		this.writeToMIB();
	}
	
	@Override
	protected void fixValueList(long elements_count) {
		for(int i=0; i<elements_count; i++) {
			values_list.remove(0);
		}
	}
	
	@Override
	protected void preProcessResultSum() {
		buffer = buffer + pre_buffer;
		correctSumAvgBuffer();
		pre_buffer = 0;
	}
	
	private void correctSumAvgBuffer() {
		// Subtracts the per-second sum that falls out of the last wi_seconds entries: wi_seconds=2
		// with sums 3,6,1 leaves buffer at 7.
		if(wi>0) {
			values_list.add(pre_buffer);
			if(values_list.size()>wi_seconds) {
				buffer = buffer - values_list.get(0);
				values_list.remove(0);
			}
		}
	}
	
	@Override
	protected void preProcessResultCounter() {
		
	}
	
	@Override
	protected void preProcessResultAvg() {
		buffer = buffer + pre_buffer;
		correctSumAvgBuffer();
		pre_buffer = 0;
	}
	
	@Override
	protected void preProcessResultMax() {
		// Each second buffer is recomputed from the list, newest first, in groups of ri entries
		// (single entries when ri is 0), keeping the largest sum. Leftover entries that do not
		// fill a group are skipped, so ri=3 with [2,9,1,4,7] yields 12, and an empty list yields
		// 0.
		if(wi>0) {
			correctMinMaxBuffer();
			pre_buffer = 0;
			buffer = 0;
			int c = 0;
			long tmp_buf = 0L;
			boolean first = true;
			for(int i=values_list.size()-1; i>=0; i--) {
				long value = values_list.get(i);
				c++;
				tmp_buf += value;
				if(c==ri || ri==0) {
					if(tmp_buf>buffer || first) {
						buffer = tmp_buf;
						first = false;
					}
					c = 0;
					tmp_buf = 0L;
				}
			}
		} else if(ri==0 || seconds_count % ri == 0) {
			// Without a window, a rate interval is compared only when seconds_count is a multiple
			// of ri; with ri=0 buffer already holds the maximum.
			if(ri>0) {
				if(pre_buffer>buffer || isFirstWrite()) {
					buffer = pre_buffer;
					setFirstWrite(false);
				}
			}
			pre_buffer = 0L;
		}
	}
	
	private void correctMinMaxBuffer() {
		// Per-second sums are stored only with a rate interval; otherwise processMax fills the
		// list with raw samples.
		if(ri>0) {
			values_list.add(pre_buffer);
			if(values_list.size()>wi_seconds) values_list.remove(0);
		}
	}
	
	@Override
	protected void preProcessResultMin() {
		// Same grouping as the maximum case, keeping the smallest group sum.
		if(wi>0) {
			correctMinMaxBuffer();
			pre_buffer = 0;
			buffer = 0;
			int c = 0;
			long tmp_buf = 0L;
			boolean first = true;
			for(int i=values_list.size()-1; i>=0; i--) {
				long value = values_list.get(i);
				c++;
				tmp_buf += value;
				if(c==ri || ri==0) {
					if(tmp_buf<buffer || first) {
						buffer = tmp_buf;
						first = false;
					}
					c = 0;
					tmp_buf = 0;
				}
			}
		} else if(ri==0 || seconds_count % ri == 0) {
			if(ri>0) {
				if(pre_buffer<buffer || isFirstWrite()) {
					buffer = pre_buffer;
					setFirstWrite(false);
				}
			}
			pre_buffer = 0L;
		}
	}
	
	protected boolean checkPrevValue() {
		// The last written value is stored as a double, so the long result is widened to double
		// for this comparison.
		return result!=prev_value.getPrevValue();
	}
	
	public void writeToMIB() {
		// prev_value is updated only after setInt64Value returns, so a write that throws
		// MibException is retried whenever result is next written.
		if(writeValue()) {
			try {
				super.getLocalClient().setInt64Value(getPath(), result, null, 2049);
				this.prev_value.setPrevValue(result);
            }catch (MibException ex) {
            }
		}
	}

	public void resetBuffers() {
		// Counters are left untouched; for other kinds buffer is cleared, and with a rate interval
		// pre_buffer only once count is positive.
		if(getProcessing()!=StatisticsParameters.stat_entity_processing_counter) {
			buffer = 0L;
			if(ri==0) {
				pre_buffer = 0L;
			} else {
				if(count>0) pre_buffer = 0L;
			}
		}
	}
	
	public void reset() {
		// Clears every accumulator before the base reset; because prev_value returns to 0, a first
		// result of 0 is written only when removal or full writing forces it.
		count = 0L;
		buffer = 0L;
		pre_buffer = 0L;
		prev_value.setPrevValue(0);
		result = 0L;
		if(values_list != null) values_list.clear();
		seconds_count = 0L;
		super.reset();
	}
}
