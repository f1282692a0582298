/*
 * Accumulates long samples for one statistics entity in the mode returned by getProcessing and
 * writes the result to its MIB path through setDword64Value. Sum, avg and ri-based max/min collect
 * in pre_buffer, counter and plain max/min collect in buffer, and windowed modes keep entries in
 * values_list. preProcessResultX brings buffer up to date, and processResultX derives result from
 * it. writeToMIB records a written result in prev_value, which checkPrevValue compares with
 * result.
 */
package com.bralatec.atlas.sdk.library;

import java.util.LinkedList;
import java.util.List;

import ru.bralatec.mibsdk.MibException;

class DebugStatisticsEntityDword64 extends
		DebugStatisticsEntityImpl {

	private long current_value;			// последнее полученное значение, аккумулируемое в буфере независимо от процессинга
	private long buffer;
	private long pre_buffer;

	// Предыдущее значение соответствующего объекта MIB. Для того, чтобы исключить
	// запись одних и тех же значений в MIB
	private PrevValueDword64 prev_value;
	private long result;

	/**
	 * Null for counter, for sum without wi, and for avg, max or min with neither wi nor ri set.
	 */
	private List<Long> values_list = null;
	
	class PrevValueDword64 {

		/**
		 * Stored as a double, so checkPrevValue compares the long result after widening it.
		 */
		private double prev_value;

		protected PrevValueDword64() {
			prev_value = 0;
		}

		protected double getPrevValue() {
			return prev_value;
		}

		protected void setPrevValue(double pv) {
			prev_value = pv;
		}
	}
	
	
	protected DebugStatisticsEntityDword64(	String path, DebugStatisticsSettings settings, 
			StatisticsEntityImpl statistics_entity, String name,
			int si, int ri, int wi) {

		super(path, settings, statistics_entity, name, si, ri, wi);

		current_value = 0;
		buffer = 0;
		pre_buffer = 0;
		
		switch (getProcessing()) {
		case StatisticsParameters.stat_entity_processing_avg:
		case StatisticsParameters.stat_entity_processing_max:
		case StatisticsParameters.stat_entity_processing_min:
			if (wi > 0 || ri > 0)
				values_list = new LinkedList<Long>();
			break;
		case StatisticsParameters.stat_entity_processing_sum:
			if (wi > 0)
				values_list = new LinkedList<Long>();
			break;

		default:
		}

		prev_value = new PrevValueDword64();
	}

	protected DebugStatisticsEntityDword64(DebugStatisticsEntityDword64 impl) {
		super(impl);
		buffer = impl.buffer;
		pre_buffer = impl.pre_buffer;
		prev_value = impl.prev_value;
		// Gives the copy its own list, while prev_value above stays shared with the source.
		if (impl.values_list != null) values_list = new LinkedList<Long>(impl.values_list);
	}

	protected void setCurrentValue(long value) {
		current_value = value;
	}

	protected void processSum() {
		pre_buffer += current_value;
	}

	protected void processCounter() {
		buffer += current_value;
	}

	protected void processAvg() {
		pre_buffer += current_value;
	}

	protected void processMax() {

		if (ri > 0) {
			pre_buffer += current_value;
		} else if (wi > 0) {
			values_list.add(current_value);
		} else {
			// While isFirstWrite is set, the sample replaces buffer regardless of its value, so a
			// maximum below 0 is still found.
			if (current_value > buffer || isFirstWrite()) {
				buffer = current_value;
				setFirstWrite(false);
			}
		}
	}

	protected void processMin() {

		if (ri > 0) {
			pre_buffer += current_value;
		} else if (wi > 0) {
			values_list.add(current_value);
		} else {
			if (current_value < buffer || isFirstWrite()) {
				buffer = current_value;
				setFirstWrite(false);
			}
		}
	}

	@Override
	protected void processResultSum() {
		result = buffer;
		writeToMIB();
	}

	@Override
	protected void processResultCounter() {
		result = buffer;
		writeToMIB();
	}

	@Override
	protected void processResultAvg() {

		if (ri > 0) {
			long div = seconds_count > 0 ? seconds_count : 1;
			long mod = seconds_count % ri;
			// Rounds up to whole ri periods: seconds_count 10 and ri 4 give 2 plus 1 for the
			// remainder, so 3 periods, and buffer 100 then gives 33 after truncation.
			long tcount = div / ri;
			if (mod > 0 || tcount == 0)
				++tcount;
			result = buffer / tcount;
		} else if (count > 0) {
			result = buffer / count;
		}
		writeToMIB();
	}

	@Override
	protected void processResultMax() {
		result = buffer;
		writeToMIB();
	}

	@Override
	protected void processResultMin() {
		result = buffer;
		writeToMIB();
	}
	
	@Override
	protected void fixValueList(long elements_count) {
		for (int i = 0; i < elements_count; i++)  values_list.remove(0);
	}
	
	@Override
	protected void preProcessResultSum() {
		buffer += pre_buffer;
		correctSumAvgBuffer();
		pre_buffer = 0l;
	}
	
	private void correctSumAvgBuffer() {
		if (wi > 0) {
			// Each call queues one interval total. Beyond wi_seconds entries, the oldest leaves
			// both the list and buffer, which keeps buffer a moving sum.
			values_list.add(pre_buffer);
			if (values_list.size() > wi_seconds) {
				buffer -= values_list.get(0);
				values_list.remove(0);
			}
		}
	}

	@Override
	protected void preProcessResultCounter() {
	}

	@Override
	protected void preProcessResultAvg() {
		buffer += pre_buffer;
		correctSumAvgBuffer();
		pre_buffer = 0l;
	}

	@Override
	protected void preProcessResultMax() {
		if (wi > 0) {
			correctMinMaxBuffer();
			
			// buffer is rebuilt from the list on every call, so its earlier value plays no part.
			pre_buffer = 0l;
			buffer = 0l;
			int c = 0;
			long value, tmp_buf = 0l;
			boolean first = true;
			for (int i = values_list.size() - 1; i >= 0; i--) {
				value = values_list.get(i);
				++c;
				tmp_buf += value;
				// ri 0 makes every entry its own group, so buffer becomes the largest single
				// entry.
				if (c == ri || ri == 0) {
					if (tmp_buf > buffer || first) {
						buffer = tmp_buf;
						first = false;
					}
					c = 0;
					tmp_buf = 0l;
				}
			}
		} else if (ri == 0 || seconds_count % ri == 0) {
			if (ri > 0) {
				if (pre_buffer > buffer || isFirstWrite()) {
					buffer = pre_buffer;
					setFirstWrite(false);
				}
			}
			pre_buffer = 0l;
		}
	}

	private void correctMinMaxBuffer() {
		if (ri > 0) {
			values_list.add(pre_buffer);
			if (values_list.size() > wi_seconds) values_list.remove(0);
		}
	}

	@Override
	protected void preProcessResultMin() {
		if (wi > 0) {
			correctMinMaxBuffer();
			
			pre_buffer = 0l;
			buffer = 0l;
			int c = 0;
			long value, tmp_buf = 0l;
			boolean first = true;
			for (int i = values_list.size() - 1; i >= 0; i--) {
				value = values_list.get(i);
				++c;
				tmp_buf += value;
				// With ri 1, entries 5, 1, 2 each form a group, so buffer ends at 1.
				if (c == ri || ri == 0) {
					if (tmp_buf < buffer || first) {
						buffer = tmp_buf;
						first = false;
					}
					c = 0;
					tmp_buf = 0l;
				}
			}
		} else if (ri == 0 || seconds_count % ri == 0) {
			if (ri > 0) {
				if (pre_buffer < buffer || isFirstWrite()) {
					buffer = pre_buffer;
					setFirstWrite(false);
				}
			}
			pre_buffer = 0l;
		}
	}
	
	@Override
	protected boolean checkPrevValue() {
		return (result != prev_value.getPrevValue());
	}

	public void writeToMIB() {
		if (writeValue()) {
			try {
				// prev_value is set only after a call that returns without a MibException.
				super.getLocalClient().setDword64Value(	getPath(), 
														result, null, 
														2049 );
				prev_value.setPrevValue(result);
			} catch (MibException e) {
			}
		}
	}

	@Override
	public void resetBuffers() {
		// Counter mode keeps buffer and pre_buffer untouched.
		if (getProcessing() != StatisticsParameters.stat_entity_processing_counter) {
			buffer = 0l;
			if (ri == 0) {
				pre_buffer = 0l;
			} else {
				if (count > 0) pre_buffer = 0l;
			}
		}
	}
	
	@Override
	public void reset() {
		count = 0;

		buffer = 0;
		pre_buffer = 0;
		
		prev_value.setPrevValue(0);
		
		result = 0;

		if (values_list != null) 
			values_list.clear();		
		
		// seconds_count returns to 0, so the next avg divisor restarts at one ri period.
		seconds_count = 0;
		
		super.reset();
	}

}
