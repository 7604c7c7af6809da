package com.welvavia.feedly.bridge;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Signals the way code in the implementation of Command is executed
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Execution {
  /*
   * the thread on which the method should be executed, main or any other
   * static lane
   */
  String thread() default "main";

  /**
   * Milliseconds to wait before running. It only applies when thread is "main"; other lanes run
   * without delay.
   */
  int delay() default 0;
}
