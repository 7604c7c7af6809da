/*
 * Turns an image URL found in HTML into a Drawable by handing the download to the shared Tasker
 * pool as a Getter and blocking the calling thread until that Getter signals completion. The
 * caller and the Getter share the Getter's monitor, its done flag and its drawable field, and the
 * result is null when the download or decoding fails.
 */
package com.welvavia.feedly.streets;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;

/**
 * Fetches images from their URL, blocking until the download is done.
 */
class ImageFetcher implements Html.ImageGetter {
  final static String TAG = ImageFetcher.class.getSimpleName();

  @Override
  public Drawable getDrawable(String source) {
    URL u = null;
    try {
      u = new URL(source);
    } catch (Exception ignore) {
      // A source that is not a valid URL gives null without queuing any work.
      return null;
    }
    Log.i(TAG, "image fetch: " + source);
    Getter g = new Getter(this, u);
    Tasker.getInstance().execute(g);
    synchronized (g) {
      try {
        // the getter may already be done before we start waiting
        while (!g.mDone) {
          g.wait();
        }
      } catch (InterruptedException e) {
      }
    }
    Log.i(TAG, "image fetch success=" + (g.mDrawable != null));
    return g.mDrawable;
  }

  class Getter implements Runnable {
    ImageFetcher mFetcher;
    URL mLocation;
    Drawable mDrawable;
    boolean mDone;

    Getter(ImageFetcher f, URL loc) {
      mFetcher = f;
      mLocation = loc;
    }

    @Override
    public void run() {
      try {
        InputStream in = mLocation.openStream();
        try {
          mDrawable = Drawable.createFromStream(in, mLocation.getFile());
        } finally {
          in.close();
        }
      } catch (Throwable t) {
        Log.d(ImageFetcher.TAG, "problem fetching image: " + mLocation, t);
      }
      // The flag is set and notified inside the same monitor the caller waits on, so the wake-up
      // cannot fall between the caller's check and its wait.
      synchronized (this) {
        mDone = true;
        notify();
      }
    }
  }
}
