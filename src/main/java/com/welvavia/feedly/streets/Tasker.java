/*
 * Provides named thread pools: one shared default pool, plus fixed-size pools kept per key, each
 * using itself as the thread factory. Work is submitted through execute. Threads are daemons named
 * after the pool plus a counter shared across all pools, such as streets#0.
 */
package com.welvavia.feedly.streets;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Task manager is static instance of a thread pool.
 */
public class Tasker implements ThreadFactory {
  static Tasker INSTANCE;
  static AtomicInteger T_ID = new AtomicInteger(0);
  static final Map<String, Tasker> MAP = new HashMap<String, Tasker>();
  final ThreadPoolExecutor fTpe;

  final String fName;

  private Tasker() {
    fName = "streets";
    // With an unbounded queue, threads beyond the three core ones are added only when the queue is
    // full, which does not happen, so at most three tasks run at once.
    fTpe = new ThreadPoolExecutor(3, 6, 0, TimeUnit.MILLISECONDS,
        new LinkedBlockingQueue<Runnable>());
    fTpe.setThreadFactory(this);
  }

  private Tasker(String name, int maxSize) {
    fName = name;
    fTpe = new ThreadPoolExecutor(maxSize, maxSize, 0, TimeUnit.MILLISECONDS,
        new LinkedBlockingQueue<Runnable>());
    fTpe.setThreadFactory(this);
  }

  /**
   * Synchronized like the keyed getInstance, so a race on first use cannot create two pools.
   */
  public static synchronized Tasker getInstance() {
    if (INSTANCE == null) {
      INSTANCE = new Tasker();
    }
    return INSTANCE;
  }

  public static synchronized Tasker getInstance(String key, int maxSize) {
    // A later call with an existing key returns that pool and ignores its maxSize.
    Tasker t = MAP.get(key);
    if (t == null) {
      t = new Tasker(key, maxSize);
      MAP.put(key, t);
    }
    return t;
  }

  public void execute(Runnable r) {
    fTpe.execute(r);
  }

  public ThreadPoolExecutor pool() {
    return fTpe;
  }

  @Override
  public Thread newThread(Runnable r) {
    Thread t = new Thread(r);
    t.setName(fName + "#" + T_ID.getAndIncrement());
    t.setDaemon(true);
    return t;
  }
}
