package com.google.android.gms.tasks;

/**
 * Stand-in for Play services' Task (not served here): an already finished task with a result or
 * an exception.
 */
public class Task<T> {
  private final T fResult;
  private final Exception fException;

  public Task(T result, Exception exception) {
    fResult = result;
    fException = exception;
  }

  public <X extends Throwable> T getResult(Class<X> exceptionType) throws X {
    if (exceptionType.isInstance(fException)) {
      throw exceptionType.cast(fException);
    }
    if (fException != null) {
      throw new IllegalStateException(fException);
    }
    return fResult;
  }
}
