/*
 * Runs a queue thread fed by a shared timer event and delegates the statistics work to a
 * DebugStatisticsProcessor it owns. The timer calls the listener, which pushes the timer message
 * onto this thread's queue. onHandleMessage then calls processor.onSecondTimer on this thread.
 * Entity add, remove, reset and enable calls go straight to the processor on the caller's thread.
 * close stops the thread, detaches the timer, closes the processor and then releases the thread.
 */
package com.bralatec.atlas.sdk.library;

class DebugStatisticsThread extends QueueThread {
  
  class DebugStatisticsTimerListener implements TimerListener {
    @Override
    public void onTimer(Object context) {
      if (context instanceof Message) {
        Message msg = (Message) context;
        switch (msg.getId()) {
          case msg_type_on_second_timer:
            onSecondTimerEvent((MessageOnSecondTimer) msg);
            break;
        }
      }
    }

    @Override
    public String getName() {
      return "DebugStatisticsTimerListener - " + DebugStatisticsThread.this.getThreadName();
    }
  }
  
  /**
   * Shared timer from ContainerEnvironment; close sets it to null.
   */
  private Timer timer = ContainerEnvironment.getTimer();
  private final DebugStatisticsTimerListener timer_listener;
  private final static int msg_type_on_second_timer = 8008;
  private final DebugStatisticsProcessor processor;
  
  protected DebugStatisticsThread(String app_name, ContainerEnvironment fe) {
    // The thread starts before timer_listener and processor are assigned, but the timer event is
    // registered last, so no timer message can reach the queue before the processor exists.
    start(app_name+"."+getClass().getName());
    timer_listener = new DebugStatisticsTimerListener();
    processor = new DebugStatisticsProcessor(app_name);
    addSecondTimerEvent();
  }
  
  protected void close() {
    super.stop();
    // The null check lets a second close skip timer removal.
    if(timer != null) {
      timer.removeListener(timer_listener);
      timer = null;
    }
    if(processor != null) {
      processor.close();
    }
    super.release();
  }

  class StatisticsMessage extends Message {
    private String path;
    protected StatisticsMessage(String path, int id) {
      super(id);
      this.path = path;
    }
    protected String getPath() {return path;}
  }
  
  class MessageOnSecondTimer extends Message {
    protected MessageOnSecondTimer() {
      super(msg_type_on_second_timer);
    }
  }
  
  private void addSecondTimerEvent() {
    timer.addEvent(timer_listener, new MessageOnSecondTimer(),
                   1L, 1L);
  }
  
  protected void onSecondTimerEvent(MessageOnSecondTimer msg) {
    // Moves the event from the timer's thread onto this queue thread, so the processor runs its
    // second-timer work here.
    queue().push(msg);
  }
  
  @Override
  protected void onHandleMessage(Message msg) {
    // Messages with any other id are ignored.
    switch(msg.getId()) {
      case msg_type_on_second_timer:
        onSecondTimer((MessageOnSecondTimer)msg);
        break;
    }
  }
  
  private void onSecondTimer(MessageOnSecondTimer msg) {
    processor.onSecondTimer();
  }

  protected void addEntity(DebugStatisticsEntity entity) {
    processor.addEntity(entity);
  }

  protected void removeEntity(String path) {
    processor.removeEntity(path);
  }
  
  protected void removeEntityByPath(String path) {
    processor.removeEntityByPath(path);
  }
  
  protected void onResetValue(String path) {
    processor.onResetValue(path);
  }

  protected void onEnable() {
    processor.onEnable();
  }
}
