/*
 * Declares the name of one custom permission as a string constant.
 */
package com.welvavia.feedly;

public final class Manifest {
  
  public static final class permission {
    public static final java.lang.String SESSION_READ = "com.welvavia.feedly.permission.SESSION_READ";
  }
  
}
