/*
 * Tells whether a throwable is itself a socket or OAuth connection failure.
 */
package com.welvavia.feedly;

import java.net.SocketException;

import org.scribe.exceptions.OAuthConnectionException;

public class Net {
  public static boolean isNetworkProblem(Throwable e) {
    return e instanceof SocketException || e instanceof OAuthConnectionException;
  }
}
