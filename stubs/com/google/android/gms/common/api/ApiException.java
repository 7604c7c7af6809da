package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' ApiException (not served here): a failure with a status code.
 */
public class ApiException extends Exception {
  private final int fStatusCode;

  /**
   * Takes a bare code, while Play services builds this from a Status.
   */
  public ApiException(int statusCode) {
    super(String.valueOf(statusCode));
    fStatusCode = statusCode;
  }

  public int getStatusCode() {
    return fStatusCode;
  }
}
