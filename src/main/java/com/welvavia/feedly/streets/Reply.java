/*
 * Holds the outcome of one asynchronous request: its data, a numeric status, an optional throwable
 * and status text, and the context objects given when the request was made. A Task reads it when
 * finished, and sendReply forwards it to a notify callback when one is set.
 */
package com.welvavia.feedly.streets;

public class Reply<DATA> {

  private DATA fData;
  /**
   * -10 marks a reply that has not yet received data, an error or an explicit status.
   */
  private int fStatus = -10;
  private Throwable fException;
  private String fStatusText;
  private final Object[] fCtx;
  private INotify<DATA> fNotify;

  public Reply(Object... ctx) {
    fCtx = ctx;
  }
  
  /**
   * Provides a convenience way to grab the context from the reply.
   */
  @SuppressWarnings("unchecked")
  public <T> T get(int index) {
    // The cast is unchecked, so a wrong type fails with ClassCastException where the caller
    // assigns the result.
    return (T) fCtx[index];
  }
  
  public DATA getData() {
    return fData;
  }

  public void setData(DATA data) {
    fData = data;
    // Null data gives status -5, anything else 0; later setStatus calls override it.
    setStatus(data == null ? -5 : 0);
  }

  public int getStatus() {
    return fStatus;
  }

  public void setStatus(int status) {
    fStatus = status;
  }

  public void setStatusText(String text) {
    fStatusText = text;
  }

  public String getStatusText() {
    return fStatusText;
  }

  public void setThrowable(Throwable t) {
    fException = t;
    setStatus(-1);
  }

  public Throwable getThrowable() {
    return fException;
  }

  public void setNotify(INotify<DATA> fNotify) {
    this.fNotify = fNotify;
  }

  public INotify<DATA> getNotify() {
    return fNotify;
  }
  
  public void sendReply() {
    if (fNotify != null) {
      fNotify.notify(this);
    }
  }
}
