/*
 * Abstract base for one debug statistic. It accumulates incoming samples and writes a computed
 * result to the MIB entry at path@name through a LocalClient. Callers feed each sample with
 * processValue, advance time with preProcess, then call processResult. preProcess counts seconds,
 * folds each second's sample count into count and slides the window. processResult writes on every
 * si-th tick. The processing kind taken from the StatisticsEntity picks which subclass hook runs
 * at each stage. Subclasses own the value buffers, while this class owns the sample counts, the
 * second counter and the window state.
 */
package com.bralatec.atlas.sdk.library;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import ru.bralatec.mibsdk.MibException;
import ru.bralatec.mibsdk.local.LocalClient;

abstract class DebugStatisticsEntityImpl implements DebugStatisticsEntity
{
	private String path;
	
	private int type;
	
	private int processing;
	
	protected long count = 0L; // Счетчик полученных значений - процессов, участвующих в рассчете
	
	protected long times_count = 0L; // Текущий счетчик частоты
	
	protected int si = 0; // Sampling interval - выборка производится раз в секунд
	
	protected long si_count = 0L;
	
	protected int ri = 0; // Rate interval - расчет по периоду в секунд

	protected int wi = 0; // Window interval - cкользящее окно в секундах
	/**
	 * Window length in seconds: wi rate intervals when ri is set (wi=5, ri=10 gives 50), otherwise
	 * wi itself.
	 */
	protected long wi_seconds = 0L;
	
	/**
	 * Seconds counted by preProcess; once the window expires it stays at wi_seconds, and
	 * rate-interval averages divide by it.
	 */
	protected long seconds_count = 0L;
	
	/**
	 * Not used inside these classes; lock and unlock expose it to callers, and each lock call
	 * needs a matching unlock.
	 */
	private ReentrantLock lock = new ReentrantLock();
	
	private LocalClient lc;
	
	private StatisticsEntity statistics_entity;
	
	/**
	 * Kept in a holder object so that a copy made by the clone constructor shares the same removed
	 * flag with its source.
	 */
	private Removed removed = new Removed();
	
	private DebugStatisticsSettings settings;
	
	/**
	 * Per-second sample counts, oldest first; created only when wi>0 and ri==0, the only case in
	 * which preProcessResult touches it.
	 */
	protected List<Long> times_list = null;
	
	private boolean first_write = true; // используется для определения первого записанного значения вмибку 
	
	private boolean wi_expired = false;
	
	private class Removed
	{
		private boolean removed = false;
		
		private boolean isRemoved() {
			return removed;
		}
		
		private void setRemoved(boolean removed) {
			this.removed = removed;
		}
	}
	
	protected DebugStatisticsEntityImpl(String path, DebugStatisticsSettings settings, StatisticsEntityImpl statistics_entity, String name, int si, int ri, int wi)
	{
		this.statistics_entity = statistics_entity;
		this.si = si;
		this.ri = ri;
		this.wi = wi;
		
		if(ri>0) this.wi_seconds = wi * ri;
		else this.wi_seconds = wi;
		
		this.path = path + "@" + name;
		
		this.processing = statistics_entity.getProcessing();
		
		this.type = statistics_entity.getType();
		
		this.lc = statistics_entity.getLocalClient();
		
		this.settings = settings;
		
		if(wi>0 && ri==0) times_list = new LinkedList<Long>();
	}
	
	// clone constructor
	protected DebugStatisticsEntityImpl(DebugStatisticsEntityImpl impl) {
		// Copies every counter and deep-copies times_list, but shares settings, the client and the
		// Removed holder with the source; the lock is a fresh one from the field initializer.
		this.statistics_entity = impl.statistics_entity;
		this.si = impl.si;
		this.ri = impl.ri;
		this.wi = impl.wi;
		this.seconds_count = impl.seconds_count;
		this.count = impl.count;
		this.path = impl.path;
		this.processing = impl.processing;
		this.type = impl.type;
		this.lc = impl.lc;
		this.settings = impl.settings;
		this.removed = impl.removed;
		this.si_count = impl.si_count;
		this.wi_expired = impl.wi_expired;
		this.wi_seconds = impl.wi_seconds;
		this.times_count = impl.times_count;
		if(impl.times_list != null) this.times_list = new LinkedList<Long>(impl.times_list);
		this.first_write = impl.first_write;
	}
	
	public void lock() {
		this.lock.lock();
	}
	
	public void unlock() {
		this.lock.unlock();
	}
	
	public int getType()
	{
		return this.type;
	}
	
	public int getProcessing()
	{
		return this.processing;
	}
	
	public String getPath()
	{
		return this.path;
	}
	
	/**
	 * The subclass must have stored the sample before this runs, because the process hooks read
	 * that stored value; with a window the sample is counted in times_count for per-second
	 * bookkeeping, otherwise directly in count.
	 */
	public void processValue() {
		if(settings.isEnabled()) {
			// A plain counter does not track sample counts.
			if(getProcessing()!=StatisticsParameters.stat_entity_processing_counter) {
				if(wi>0) times_count++;
				else count++;
			}
			switch(processing) {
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
	}
	
	protected abstract void processSum();
	protected abstract void processCounter();
	protected abstract void processAvg();
	protected abstract void processMax();
	protected abstract void processMin();
	
	// Сдесь полученое значение обрабатывается
	public void preProcess() {
		if(settings.isEnabled()) {
			preProcessResult();
		}
	}
	
	// Сдесь записывается результат обсчета
	public void processResult() {
		// Writes only on the tick where preProcessResult has just raised si_count to si, so si=3
		// writes on ticks 3, 6 and 9; disabled settings remove the entry instead.
		if(settings.isEnabled()) {
			if(si_count==si) {
				switch(processing) {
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
		} else remove();
	}
	
	protected abstract void processResultSum();
	protected abstract void processResultCounter();
	protected abstract void processResultAvg();
	protected abstract void processResultMax();
	protected abstract void processResultMin();
	
	private void preProcessResult() {
		// Cycles si_count through 1..si, so reaching si on one tick triggers a write and the next
		// tick starts over at 1.
		if(si_count==si) si_count = 0;
		si_count++;
		
		// Количество секунд растет, пока окно не истекло
		if(getProcessing()!=StatisticsParameters.stat_entity_processing_counter) {
			// With wi=0 the window counts as expired, yet seconds keep growing; with a window,
			// seconds_count goes one past wi_seconds and the expiry check steps it back.
			if(!isWindowIntervalExpired() || wi==0) seconds_count++;
		}
		
		// Without a rate interval, count becomes the number of samples in the window: with wi=3
		// and per-second counts 2,1,4,3, the fourth tick adds 3 and drops the oldest 2, leaving 8.
		if(getProcessing()!=StatisticsParameters.stat_entity_processing_counter && ri==0) {
			count = count + times_count;
			if(wi>0) {
				times_list.add(times_count);
				if(isWindowIntervalExpired()) {
					long elements_count = times_list.get(0);
					count = count - elements_count;
					if(processing==StatisticsParameters.stat_entity_processing_max || processing==StatisticsParameters.stat_entity_processing_min) {
						// Max/min keep raw samples, so as many oldest samples as the expired
						// second contributed are dropped too.
						fixValueList(elements_count);
					}
					times_list.remove(0);
				}
			}
			times_count = 0;
		}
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
	
	protected abstract void fixValueList(long elements_count);
	
	protected abstract void preProcessResultSum();
	
	protected abstract void preProcessResultCounter();
	
	protected abstract void preProcessResultAvg();
	
	protected abstract void preProcessResultMax();
	
	protected abstract void preProcessResultMin();
	
	protected abstract boolean checkPrevValue();
	
	protected boolean writeValue() {
		// A value is written after a removal, when it differs from the last written value, or
		// always when full writing is set; that write ends the removal.
		if(isRemoved() || checkPrevValue() || settings.isFullWriting()) {
			removed.setRemoved(false);
			return true;
		}
		return false;
	}
	
	protected LocalClient getLocalClient() {
		return lc;
	}
	
	/**
	 * Latches on first expiry; the one-time decrement holds seconds_count at wi_seconds after
	 * preProcessResult pushed it one past.
	 */
	protected boolean isWindowIntervalExpired() {
		if(wi_expired) return true;
		if(seconds_count > wi_seconds || wi==0) {
			wi_expired = true;
			if(seconds_count>0) seconds_count--;
			return true;
		}
		return false;
	}
	
	/**
	 * Acts once per removed state and ignores MibException; the next writeValue clears the flag,
	 * so a later remove runs again.
	 */
	public void remove() {
		if(!removed.isRemoved()) {
			removed.setRemoved(true);
			try {
				lc.removeValue(path);
			} catch (MibException ex) {
				
			}
		}
	}
	
	public boolean isRemoved() {
		return removed.isRemoved();
	}
	
	protected boolean isFirstWrite() {
		return first_write;
	}
	
	protected void setFirstWrite(boolean first_write) {
		this.first_write = first_write;
	}

	public abstract void resetBuffers();
	
	/**
	 * Clears only window bookkeeping and the first-write flag; subclasses clear count,
	 * seconds_count and their buffers before calling this.
	 */
	public void reset() {
		if(times_list != null) times_list.clear();
		times_count = 0L;
		first_write = true;
		wi_expired = false;
	}
}
