/*
 * Int form of the debug statistic. Samples arrive through setCurrentValue and land in pre_buffer,
 * buffer or values_list depending on the processing kind. The preProcess hooks fold them into
 * buffer once per second, and the processResult hooks copy buffer, or its average, into result and
 * write it with setLongValue. values_list holds per-second sums for sum/avg with a window and for
 * max/min with a rate interval, or raw samples for max/min with only a window. An unchanged result
 * is skipped unless the base class forces the write.
 */
package com.bralatec.atlas.sdk.library;

import java.util.LinkedList;
import java.util.List;

import ru.bralatec.mibsdk.MibException;

class DebugStatisticsEntityInteger extends DebugStatisticsEntityImpl
{
	private int current_value = 0;
	
	private int buffer = 0; // результирующий буфер, записывается в MIB
	private int pre_buffer = 0; // промежуточный буфер, ресет после частоты
	
	private PrevValueInteger prev_value = null;
	
	private int result;
	
	private List<Integer> values_list = null;
	
	class PrevValueInteger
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
	
	protected DebugStatisticsEntityInteger(String path, DebugStatisticsSettings settings, StatisticsEntityImpl statistics_entity, String name, int si, int ri, int wi)
	{
		super(path, settings, statistics_entity, name, si, ri, wi);
		
		int processing = getProcessing();
		switch(processing) {
		case StatisticsParameters.stat_entity_processing_counter:
			break;
		case StatisticsParameters.stat_entity_processing_sum:
			if(wi > 0) values_list = new LinkedList<Integer>();
			break;
		case StatisticsParameters.stat_entity_processing_avg:
		case StatisticsParameters.stat_entity_processing_max:
		case StatisticsParameters.stat_entity_processing_min:
			if(wi > 0 || ri > 0) values_list = new LinkedList<Integer>();
			break;
		}
		
		prev_value = new PrevValueInteger();
	}
	
	// clone constructor 
	protected DebugStatisticsEntityInteger(DebugStatisticsEntityInteger impl) {
		super(impl);
		this.buffer = impl.buffer;
		this.pre_buffer = impl.pre_buffer;
		this.prev_value = impl.prev_value;
		// Shares the PrevValueInteger holder with the source but deep-copies values_list;
		// current_value and result start at zero.
		if(impl.values_list != null) this.values_list = new LinkedList<Integer>(impl.values_list);
	}
	
	protected void setCurrentValue(int value) {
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
		// With a rate interval, samples are summed per second for later comparison; with only a
		// window, raw samples are kept; with neither, a running maximum is kept and the first
		// sample always wins.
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
			// Divides by the rate intervals seen, rounded up and at least 1: seconds_count=25 with
			// ri=10 gives 3, and seconds_count=0 gives 1.
			long rate_intervals = (seconds_count>0)?seconds_count:1;
			long mod = seconds_count % ri;
			rate_intervals = rate_intervals / ri;
			if(mod>0 || rate_intervals==0) rate_intervals++;
			result=buffer / (int) rate_intervals;
		} else {
			// With no samples counted, result keeps its previous value and that is written again;
			// int division truncates, so 7/2 gives 3.
			if(count>0) result=buffer / (int) count;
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
		// Keeps the last wi_seconds per-second sums and subtracts the one that falls out:
		// wi_seconds=3 with sums 5,2,4,1 leaves buffer at 7.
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
		// Rebuilds buffer each second: walking from the newest entry back, entries are summed in
		// groups of ri (singly when ri is 0) and the largest group wins. A partial group at the
		// oldest end is ignored, so ri=2 with [1,4,3,5] gives max(8,5)=8, and an empty list gives
		// 0.
		if(wi>0) {
			correctMinMaxBuffer();
			pre_buffer = 0;
			buffer = 0;
			int c = 0;
			int tmp_buf = 0;
			boolean first = true;
			for(int i=values_list.size()-1; i>=0; i--) {
				int value = values_list.get(i);
				c++;
				tmp_buf += value;
				if(c==ri || ri==0) {
					if(tmp_buf>buffer || first) {
						buffer = tmp_buf;
						first = false;
					}
					c = 0;
					tmp_buf = 0;
				}
			}
		} else if(ri==0 || seconds_count % ri == 0) {
			// Without a window, each completed rate interval compares its total against buffer;
			// with ri=0 processMax already keeps the maximum, so pre_buffer is only cleared.
			if(ri>0) {
				if(pre_buffer>buffer || isFirstWrite()) {
					buffer = pre_buffer;
					setFirstWrite(false);
				}
			}
			pre_buffer = 0;
		}
	}
	
	private void correctMinMaxBuffer() {
		// Only the rate-interval case stores per-second sums here; with ri=0 the raw samples come
		// from processMax and are trimmed by fixValueList.
		if(ri>0) {
			values_list.add(pre_buffer);
			if(values_list.size()>wi_seconds) values_list.remove(0);
		}
	}
	
	@Override
	protected void preProcessResultMin() {
		// Mirror of the maximum case, keeping the smallest group sum instead.
		if(wi>0) {
			correctMinMaxBuffer();
			pre_buffer = 0;
			buffer = 0;
			int c = 0;
			int tmp_buf = 0;
			boolean first = true;
			for(int i=values_list.size()-1; i>=0; i--) {
				int value = values_list.get(i);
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
			pre_buffer = 0;
		}
	}
	
	protected boolean checkPrevValue() {
		return result!=prev_value.getPrevValue();
	}
	
	public void writeToMIB() {
		// The value is recorded as last written only after setLongValue returns, so after a
		// MibException the same result still counts as changed next time.
		if(writeValue()) {
			try {
				super.getLocalClient().setLongValue(getPath(), result, null, 2049);
				this.prev_value.setPrevValue(result);
            }catch (MibException ex) {
            }
		}
	}

	public void resetBuffers() {
		// Counters keep accumulating; otherwise buffer is cleared, and with a rate interval
		// pre_buffer is cleared only once samples have been counted.
		if(getProcessing()!=StatisticsParameters.stat_entity_processing_counter) {
			buffer = 0;
			if(ri==0) {
				pre_buffer = 0;
			} else {
				if(count>0) pre_buffer = 0;
			}
		}
	}
	
	public void reset() {
		// Since prev_value returns to 0, a first result of 0 is written only if removal or full
		// writing forces it.
		count = 0L;
		buffer = 0;
		pre_buffer = 0;
		prev_value.setPrevValue(0);
		result = 0;
		if(values_list != null) values_list.clear();
		seconds_count = 0L;
		super.reset();
	}
}
