/*
 * Lets callers start work and watch its outcome through a Future.
 */
package com.google.android.apps.enterprise.lookup.net;

import java.util.concurrent.Future;

public interface BackgroundTask<Result> {
  public void start();
  public Future<Result> getFuture();
}
