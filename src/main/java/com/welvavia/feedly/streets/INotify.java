package com.welvavia.feedly.streets;

/**
 * Receives a reply that a service pushes with Reply.sendReply().
 */
public interface INotify<T> {
  /**
   * The reply is the one passed to sendReply, holding the data or status the service set.
   */
  void notify(Reply<T> reply);
}
