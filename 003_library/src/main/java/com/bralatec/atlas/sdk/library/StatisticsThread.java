/*
 * Drives periodic statistics work on its own queue thread from three repeating timer events: one
 * every second, one every minute and one at the configured interval. The timer calls the inner
 * listener, which reschedules the event and pushes the message onto this thread's queue.
 * onHandleMessage then passes the message to the StatisticsProcessor, so timer-driven processor
 * work runs on the queue thread. Interval and minute messages carry the hash_object tag that was
 * current when they were scheduled. A message whose tag no longer matches is dropped without being
 * rescheduled, which is how an interval change retires the old chains.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.containers.StatisticsPreProcessListener;

class StatisticsThread extends QueueThread {

    /**
     * The listener and onHandleMessage both switch on these ids and cast each message by them; an
     * id matching none of them is ignored in both places.
     */
    private static final int msg_type_on_timer = 7006;
    private static final int msg_type_on_minute_timer = 7007;
    private static final int msg_type_on_second_timer = 7008;

    private int interval_var_value = 0;
    private Timer timer;
    private StatisticsProcessor statistics_processor;
    private StatisticsTimerListener timer_listener = new StatisticsTimerListener();
    /**
     * Tag copied into interval and minute messages; replacing it invalidates every such message
     * already scheduled.
     */
    private int hash_object;

    class StatisticsTimerListener implements TimerListener {

        @Override
        public void onTimer(Object obj) {
            // The timer may hand over any object; anything that is not a Message is ignored, and
            // unknown ids fall through the switch.
            if (!(obj instanceof Message)) {
                return;
            }
            Message msg = (Message) obj;
            switch (msg.getId()) {
                case msg_type_on_timer:
                    onTimerEvent((MessageOnTimer) msg);
                    break;
                case msg_type_on_minute_timer:
                    onMinuteTimerEvent((MessageOnMinuteTimer) msg);
                    break;
                case msg_type_on_second_timer:
                    onSecondTimerEvent((MessageOnSecondTimer) msg);
                    break;
                // Здесь обрабатываем сообщения встроеные в класс
                // Можно распределить по разным listener'ам
            }
        }

        @Override
        public String getName() {
            return "StatisticsTimerListener - " + getThreadName() + " interval " + String.valueOf(interval_var_value);
        }
    }

    private void newHash() {
        hash_object = new Object().hashCode();
    }

    protected StatisticsThread(String app_name, int interval, Timer timer) {
        super();
        this.timer = timer;
        start(app_name + "." + getClass().getName());
        statistics_processor = new StatisticsProcessor(app_name);
        interval_var_value = interval;
        newHash();
        // Scheduling comes last because addTimerEvent may ask the processor for its period, and
        // the tag checks need hash_object to be set.
        addSecondTimerEvent();
        addMinuteTimerEvent();
        addTimerEvent();
    }

    /**
     * Changing the interval makes a new tag, so the interval and minute events already scheduled
     * are dropped when they fire and only the ones added here go on. Setting the same value does
     * nothing.
     */
    void setStatisticsInterval(int interval) { 
        if (interval_var_value != interval) {
            interval_var_value = interval;
            newHash();
            statistics_processor.onSetStatisticsInterval(interval_var_value);
            addMinuteTimerEvent();
            addTimerEvent();
        }
    }

    protected void close() {
        super.stop();
        // Detaching the listener ends the three self-renewing chains, since each chain renews
        // itself only from inside the listener.
        if (timer != null) {
            timer.removeListener(timer_listener);
            timer = null;
        }
        if (statistics_processor != null) {
            statistics_processor.close();
            statistics_processor = null;
        }
        super.release();
    }

    class MessageOnTimer extends Message {

        private int next_period;
        private int data;

        protected MessageOnTimer(int next_period) {
            super(msg_type_on_timer);
            this.next_period = next_period;
            data = 0;
        }

        protected MessageOnTimer(int next_period, int data) {
            super(msg_type_on_timer);
            this.next_period = next_period;
            this.data = data;
        }

        protected int getData() {
            return data;
        }

        protected int getNextPeriod() {
            return next_period;
        }
    }

    class MessageOnMinuteTimer extends Message {

        private int data;

        protected MessageOnMinuteTimer(int data) {
            super(msg_type_on_minute_timer);
            this.data = data;
        }

        protected int getData() {
            return data;
        }
    }

    class MessageOnSecondTimer extends Message {

        protected MessageOnSecondTimer() {
            super(msg_type_on_second_timer);
        }
    }

    private void addTimerEvent() {
        // Falls back first to the processor's period, then to 60 seconds. For example, an interval
        // of 0 with a processor period of 0 schedules a 60-second event, while -5 with a period of
        // 300 schedules 300.
        int interval = interval_var_value;
        if (interval <= 0) {
            interval = statistics_processor.getTimePeriod();
        }
        if (interval <= 0) {
            interval = 60; // 60 seconds
        }
        // The period actually used is stored in the message, so onTimer can pass it on to the
        // processor.
        timer.addEvent(
                timer_listener,
                new MessageOnTimer(interval, hash_object),
                interval);
    }

    /**
     * The second-timer message carries no tag, so an interval change never restarts this chain.
     */
    private void addSecondTimerEvent() {
        timer.addEvent(
                timer_listener,
                new MessageOnSecondTimer(),
                1L);
    }

    private void addMinuteTimerEvent() {
        timer.addEvent(
                timer_listener,
                new MessageOnMinuteTimer(hash_object),
                60L);
    }

    protected void onTimerEvent(MessageOnTimer msg) {
        // A message scheduled under an older tag ends its chain here; the replacement chain was
        // started by setStatisticsInterval.
        if (msg.getData() != hash_object) {
            return;
        }

        // Rescheduling before the push keeps the period running even while the queue is busy. The
        // next event uses the current interval, not the one stored in msg.
        addTimerEvent();
        queue().push(msg);
    }

    protected void onSecondTimerEvent(MessageOnSecondTimer msg) {
        addSecondTimerEvent();
        queue().push(msg);
    }

    protected void onMinuteTimerEvent(MessageOnMinuteTimer msg) {
        if (msg.getData() != hash_object) {
            return;
        }

        addMinuteTimerEvent();
        queue().push(msg);
    }

    @Override
    protected void onHandleMessage(Message msg) {
        // Runs on the queue thread; each case casts by id, so a message must be built with the id
        // that matches its class.
        switch (msg.getId()) {
            case msg_type_on_timer:
                onTimer((MessageOnTimer) msg);
                break;
            case msg_type_on_minute_timer:
                onMinuteTimer((MessageOnMinuteTimer) msg);
                break;
            case msg_type_on_second_timer:
                onSecondTimer((MessageOnSecondTimer) msg);
                break;
            // Здесь обрабатываем сообщения встроеные в класс
            // Можно распределить по разным listener'ам
        }
    }

    private void onTimer(MessageOnTimer msg) {
        // Passes the period this event was scheduled with, which can differ from
        // interval_var_value if the interval changed after this message was queued.
        statistics_processor.onTimer(msg.getNextPeriod());
    }

    private void onMinuteTimer(MessageOnMinuteTimer msg) {
        statistics_processor.onMinuteTimer();
    }

    private void onSecondTimer(MessageOnSecondTimer msg) {
        statistics_processor.onSecondTimer();
    }

    /**
     * Forwarded directly on the caller's thread rather than through the queue, as are the listener
     * and path methods below.
     */
    protected void addEntitiesSet(final String path, StatisticsEntitiesSet entities_set) {
        statistics_processor.addEntitiesSet(path, entities_set);
    }

    void addStatisticsPreProcessListener(StatisticsPreProcessListener listener) {
        statistics_processor.addStatisticsPreProcessListener(listener);
    }

    void removeStatisticsPreProcessListener(StatisticsPreProcessListener listener) {
        statistics_processor.removeStatisticsPreProcessListener(listener);
    }

    void removePath(final String path, final String relativePath) {
        statistics_processor.removePath(path, relativePath);
    }
}
