/*
 * Accumulates long samples for one statistics entity in the mode from getProcessing (sum, counter,
 * avg, max or min) and writes the result to its MIB path with setDwordValue. Samples go from
 * setCurrentValue through processX into pre_buffer, buffer or values_list. preProcessResultX
 * applies the ri grouping and wi window to buffer. processResultX copies or divides buffer into
 * result and calls writeToMIB, which records result in prev_value for checkPrevValue.
 */
package com.bralatec.atlas.sdk.library;

import java.util.LinkedList;
import java.util.List;

import ru.bralatec.mibsdk.MibException;

class DebugStatisticsEntityDword extends
		DebugStatisticsEntityImpl {

	private long current_value;			// последнее полученное значение, аккумулируемое в буфере независимо от процессинга
	private long buffer;
	/**
	 * Holds samples until a preProcessResult method folds them into buffer; counter mode never
	 * uses it.
	 */
	private long pre_buffer;

	// Предыдущее значение соответствующего объекта MIB. Для того, чтобы исключить
	// запись одних и тех же значений в MIB
	private PrevValueDword prev_value;
	private long result;

	private List<Long> values_list = null;

	class PrevValueDword {

		/**
		 * Kept as double, so comparing with long result widens the long.
		 */
		private double prev_value;

		protected PrevValueDword() {
			prev_value = 0;
		}

		protected double getPrevValue() {
			return prev_value;
		}

		protected void setPrevValue(double pv) {
			prev_value = pv;
		}
	}

	protected DebugStatisticsEntityDword(String path, DebugStatisticsSettings settings,
			StatisticsEntityImpl statistics_entity, String name, int si, int ri, int wi)  {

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

		prev_value = new PrevValueDword();
	}

	protected DebugStatisticsEntityDword(DebugStatisticsEntityDword impl) {
		super(impl);
		buffer = impl.buffer;
		pre_buffer = impl.pre_buffer;
		// Shared, not copied: both objects read and update the same previous value.
		prev_value = impl.prev_value;
		if (impl.values_list != null) values_list = new LinkedList<Long>(impl.values_list);
	}

	protected void setCurrentValue(long value) {
		current_value = value;
	}

	protected void processSum() {
		pre_buffer += current_value;
	}

	protected void processCounter() {
		// Counter adds straight into buffer, and resetBuffers skips counter mode, so the total
		// grows across intervals until reset.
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
		// No rounding step is needed: long results are written as accumulated.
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
			long tcount = div / ri;
			if (mod > 0 || tcount == 0)
				++tcount;
			// Integer division truncates, so buffer 10 over tcount 3 gives 3; with count 0 and ri
			// 0, result keeps its previous value.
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
		// Removes the oldest elements_count entries; asking for more than the list holds makes
		// remove(0) throw.
		for (int i = 0; i < elements_count; i++) values_list.remove(0);
	}

	@Override
	protected void preProcessResultSum() {
		buffer += pre_buffer;
		correctSumAvgBuffer();
		pre_buffer = 0l;
	}
	
	private void correctSumAvgBuffer() {
		if (wi > 0) {
			// Order matters here. pre_buffer is queued before preProcessResultSum clears it, and
			// subtracting the dropped entry leaves buffer as the sum of the latest wi_seconds
			// entries.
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
			// With ri > 0, this interval's sum becomes one list entry, capped at wi_seconds. With
			// ri 0, processMax already queued raw samples and no cap is applied here.
			correctMinMaxBuffer();
						
			pre_buffer = 0l;
			buffer = 0l;
			int c = 0;
			long value, tmp_buf = 0l;
			boolean first = true;
			// Takes the newest entries first, ri at a time, and the largest full group sum wins.
			// With ri 3 and entries 2, 8, 1, 4, 6, only 1+4+6 = 11 forms a group and 2 and 8 are
			// ignored, so buffer is 11.
			for (int i = values_list.size() - 1; i >= 0; i--) {
				value = values_list.get(i);
				++c;
				tmp_buf += value;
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
				if (c == ri || ri == 0) {
					// Uses the same scan as preProcessResultMax but keeps the smallest full group
					// sum.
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
				// A MibException is discarded, leaving prev_value at the last value written.
				super.getLocalClient().setDwordValue(	getPath(), 
														result, null, 
														2049 );
				prev_value.setPrevValue(result);
			} catch (MibException e) {
			}
		}
	}

	@Override
	public void resetBuffers() {
		if (getProcessing() != StatisticsParameters.stat_entity_processing_counter) {
			buffer = 0l;
			if (ri == 0) {
				pre_buffer = 0l;
			} else {
				// With ri > 0 and count 0, pre_buffer survives, so a partial ri group is kept.
				if (count > 0) pre_buffer = 0l;
			}
		}
	}

	@Override
	public void reset() {
		count = 0;

		buffer = 0;
		pre_buffer = 0;
		
		// Clearing prev_value as well means the next result is compared against 0.
		prev_value.setPrevValue(0);
		
		result = 0;

		if (values_list != null)
			values_list.clear();
		
		seconds_count = 0;
		
		super.reset();
	}

}
