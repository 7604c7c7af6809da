package com.welvavia.feedly.streets;

/**
 * Callback for asynchronous requests. The started, finished and progress
 * events can be wrapped as runnables with invoke().
 */
public abstract class Task<OBJECT> {
  
  Reply<OBJECT> fData;

  public Reply<OBJECT> get() {
    return fData;
  }
  
  public void set(Reply<OBJECT> data) {
    fData = data;
  }

  /**
   * Called with the reply once the request is done.
   */
  public abstract void finished(Reply<OBJECT> r);
  
  /**
   * Reports progress of the task.
   */
  public void progress(int percent) {
  }
  
  /**
   * Called at the beginning of the execution of a remote request. 
   */
  public void started() {
  }
    
  /**
   * Wraps the named event ("started", "finished" or "progress") in a runnable.
   */
  public Runnable invoke(String event, Object... params) {
    return new R(event, params);
  }
  
  class R implements Runnable {
    final String event;
    final Object[] params;
    
    R(String event, Object...params) {
      this.event = event;
      this.params = params;
    }
    
    @Override
    public void run() {
      if ("started".equals(event)) {
        Task.this.started();
      } else if ("finished".equals(event)) {
        // finished receives the reply set through set(), so set must be called before this runs.
        Task.this.finished(Task.this.get());
      } else if ("progress".equals(event)) {
        // For "progress", params[0] must be an Integer, or the cast throws.
        Task.this.progress((Integer)params[0]);
      }
    }
  }
}
