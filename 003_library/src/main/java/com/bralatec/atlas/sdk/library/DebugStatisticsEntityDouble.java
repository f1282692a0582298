/*
 * Accumulates double samples for one statistics entity in the mode that getProcessing returns
 * (sum, counter, avg, max or min) and writes a result rounded to two decimals to its MIB path.
 * setCurrentValue stores a sample, and processX folds it into pre_buffer, buffer or values_list.
 * preProcessResultX then merges pre_buffer into buffer under the wi window, and processResultX
 * computes result and calls writeToMIB. processResultX reads only buffer, so samples still in
 * pre_buffer count only after the matching preProcessResultX call.
 */
package com.bralatec.atlas.sdk.library;

import java.util.LinkedList;
import java.util.List;

import ru.bralatec.mibsdk.MibException;

class DebugStatisticsEntityDouble extends
		DebugStatisticsEntityImpl {

	private double current_value;			// последнее полученное значение, аккумулируемое в буфере независимо от процессинга
	private double buffer;
	/**
	 * Samples summed since a preProcessResult method, resetBuffers or reset last cleared it.
	 */
	private double pre_buffer;

	// Предыдущее значение соответствующего объекта MIB. Для того, чтобы исключить
	// запись одних и тех же значений в MIB
	private PrevValueDouble prev_value;
	private double result;

	private List<Double> values_list = null;

	class PrevValueDouble {

		private double prev_value;

		PrevValueDouble() {
			prev_value = 0;
		}

		protected double getPrevValue() {
			return prev_value;
		}

		protected void setPrevValue(double pv) {
			prev_value = pv;
		}
	}
	
	protected DebugStatisticsEntityDouble(String path, DebugStatisticsSettings settings,
			StatisticsEntityImpl statistics_entity, String name, int si, int ri, int wi)  {

		super(path, settings, statistics_entity, name, si, ri, wi);

		current_value = 0.0d;
		buffer = 0.0d;
		pre_buffer = 0.0d;

		// avg, max and min need the list whenever wi or ri is set, and sum only for a wi window;
		// counter never gets one, so values_list stays null for it.
		switch (getProcessing()) {
		case StatisticsParameters.stat_entity_processing_avg:
		case StatisticsParameters.stat_entity_processing_max:
		case StatisticsParameters.stat_entity_processing_min:
			if (wi > 0 || ri > 0)
				values_list = new LinkedList<Double>();
			break;

		case StatisticsParameters.stat_entity_processing_sum:
			if (wi > 0)
				values_list = new LinkedList<Double>();
			break;

		default:
		}

		prev_value = new PrevValueDouble();
	}

	protected DebugStatisticsEntityDouble(DebugStatisticsEntityDouble impl) {
		super(impl);
		buffer = impl.buffer;
		pre_buffer = impl.pre_buffer;
		// Copies the reference, so the copy and its source share one PrevValueDouble. values_list
		// instead becomes a new list, and current_value and result start at 0.
		prev_value = impl.prev_value;
		if (impl.values_list != null) values_list = new LinkedList<Double>(impl.values_list);
	}

	/**
	 * Установка нового значения
	 * 
	 * @param value
	 *            новое значение
	 */
	protected void setCurrentValue(double value) {
		current_value = value;
	}

	/**
	 * Первичная обработка с нарастающим итогом в буфере.
	 */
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

		// With ri > 0, samples are summed into ri groups. With only wi set, raw samples are queued
		// for the window scan. With neither, buffer tracks the running maximum, and isFirstWrite
		// lets the first sample replace the initial 0.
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
		// Rounds to two decimals: 3.14159 becomes 314.159, rounds to 314, then becomes 3.14.
		result = Math.round(buffer * 100) * 0.01;
		writeToMIB();
	}

	@Override
	protected void processResultCounter() {
		result = Math.round(buffer * 100) * 0.01;
		writeToMIB();
	}

	@Override
	protected void processResultAvg() {

		// tcount is seconds_count / ri rounded up, with a floor of 1. For 7 and 3 this gives 2
		// plus 1 for the remainder, 6 and 3 give 2, and 0 gives 1, so the division is always
		// defined.
		if (ri > 0) {
			long div = seconds_count > 0 ? seconds_count : 1;
			long mod = seconds_count % ri;
			long tcount = div / ri;
			if (mod > 0 || tcount == 0)
				++tcount;
			result = Math.round(buffer * 100 / tcount) * 0.01;
		} else if (count > 0) {
			result = Math.round(buffer * 100 / count) * 0.01;
		}
		writeToMIB();
	}

	@Override
	protected void processResultMax() {
		result = Math.round(buffer * 100) * 0.01;
		writeToMIB();
	}

	@Override
	protected void processResultMin() {
		result = Math.round(buffer * 100) * 0.01;
		writeToMIB();
	}

	@Override
	protected void fixValueList(long elements_count) {
		for (int i = 0; i < elements_count; i++) values_list.remove(0);
	}

	@Override
	protected void preProcessResultSum() {
		buffer += pre_buffer;
		correctSumAvgBuffer();
		pre_buffer = 0;
	}
	
	private void correctSumAvgBuffer() {
		if (wi > 0) {
			// Keeps a sliding sum: each interval's total is queued, and once more than wi_seconds
			// totals are held, the oldest is taken off buffer and dropped. With wi_seconds 3,
			// buffer 15 over 4, 5, 6 and a new 7, buffer goes to 22, then 18.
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
		pre_buffer = 0;
	}

	@Override
	protected void preProcessResultMax() {
		if (wi > 0) {
			correctMinMaxBuffer();
						
			pre_buffer = 0.0d;
			buffer = 0.0d;
			int c = 0;
			double value, tmp_buf = 0.0d;
			boolean first = true;
			// Scans from newest to oldest, summing ri entries per group (each entry alone when ri
			// is 0), and keeps the largest complete sum; a shorter remainder at the oldest end is
			// ignored. Entries 1, 2, 3, 4, 5 with ri 2 give groups 9 and 5, so buffer is 9.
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
					tmp_buf = 0.0d;
				}
			}
		} else if (ri > 0 && seconds_count % ri == 0) {
			if (pre_buffer > buffer || isFirstWrite()) {
				buffer = pre_buffer;
				setFirstWrite(false);
			}
			pre_buffer = 0.0d;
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
			
			pre_buffer = 0.0d;
			buffer = 0.0d;
			int c = 0;
			double value, tmp_buf = 0.0d;
			boolean first = true;
			for (int i = values_list.size() - 1; i >= 0; i--) {
				value = values_list.get(i);
				++c;
				tmp_buf += value;
				if (c == ri || ri == 0) {
					if (tmp_buf < buffer || first) {
						buffer = tmp_buf;
						first = false;
					}
					c = 0;
					tmp_buf = 0.0d;
				}
			}
		} else if (ri > 0 && seconds_count % ri == 0) {
			if (pre_buffer < buffer || isFirstWrite()) {
				buffer = pre_buffer;
				setFirstWrite(false);
			}
			pre_buffer = 0.0d;
		}
	}
	
	@Override
	protected boolean checkPrevValue() {
		return (result != prev_value.getPrevValue());
	}

	public void writeToMIB() {
		if (writeValue()) {
			try {
				// prev_value changes only when this call returns; a MibException is dropped and
				// the previous value stays.
				super.getLocalClient().setDoubleValue(	getPath(), 
														result, null, 
														2049 );
				prev_value.setPrevValue(result);
			} catch (MibException e) {
			}
		}
	}
	
	@Override
	public void resetBuffers() {
		// Counter totals survive this call. With ri > 0, pre_buffer is cleared only when count is
		// above 0, so a part-filled ri group can carry over.
		if (getProcessing() != StatisticsParameters.stat_entity_processing_counter) {
			buffer = 0.0d;
			if (ri == 0) {
				pre_buffer = 0.0d;
			} else {
				if (count > 0) pre_buffer = 0.0d;
			}
		}
	}
	
	@Override
	public void reset() {
		count = 0;

		buffer = 0.0d;
		pre_buffer = 0.0d;
		prev_value.setPrevValue(0.0d);
		result = 0.0d;

		if (values_list != null)
			values_list.clear();
		
		seconds_count = 0;
		
		super.reset();
	}

}
