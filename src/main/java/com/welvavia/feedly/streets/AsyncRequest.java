package com.welvavia.feedly.streets;

import java.lang.reflect.InvocationTargetException;

/**
 * Calls the service's public method of the given name with the reply on a Tasker thread (the same
 * kind of reflective call that the bridge's Exec makes for a command) and reports "started" and
 * "finished" to the task on the UI thread, through the service's ui().
 */
public class AsyncRequest<T> implements Runnable {

  final Task<T> fTask;
  final Service fTarget;
  final String fMethodName;
  final Reply<T> fReply;

  public AsyncRequest(Task<T> task, Service target, String methodName, Reply<T> reply) {
    fTask = task;
    fTarget = target;
    fMethodName = methodName;
    fReply = reply;
  }

  @Override
  public void run() {
    // "started" goes out before the method runs. "finished" goes out only after the reply is set
    // on the task, so a finished handler reads the final reply.
    fTarget.ui(fTask.invoke("started"));
    try {
      // The method must be public on the runtime class and take exactly one Reply. Otherwise the
      // lookup throws, and the exception becomes the reply's throwable.
      fTarget.getClass().getMethod(fMethodName, Reply.class).invoke(fTarget, fReply);
    } catch (InvocationTargetException e) {
      // keeps the status text that the method may have set before it threw
      fReply.setThrowable(e.getTargetException());
    } catch (Throwable t) {
      // Every failure is stored in the reply, so "finished" is always reported.
      fReply.setThrowable(t);
    }
    if (fReply.getThrowable() != null) {
      fTarget.LOG.w("request ", fMethodName, " failed: ", fReply.getThrowable());
    }
    fTask.set(fReply);
    fTarget.ui(fTask.invoke("finished"));
  }
}
