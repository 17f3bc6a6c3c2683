/*
 * Adapts an Android AsyncTask to the java.util.concurrent Future interface by passing each call
 * straight to the wrapped task, so callers can wait on, cancel or poll a background fetch.
 */
package com.google.android.apps.enterprise.lookup.net;

import android.os.AsyncTask;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AsyncTaskFuture<Params, Progress, Result> 
    implements Future<Result> {
  private final AsyncTask<Params, Progress, Result> mTask;

  public AsyncTaskFuture(AsyncTask<Params, Progress, Result> task) {
    mTask = task;
  }

  @Override
  public boolean cancel(boolean mayInterruptIfRunning) {
    return mTask.cancel(mayInterruptIfRunning);
  }
  
  @Override
  public Result get() throws InterruptedException, ExecutionException {
    return mTask.get();
  }

  @Override
  public Result get(
      long timeout, TimeUnit unit) 
      throws InterruptedException, ExecutionException, TimeoutException {
    return mTask.get(timeout, unit);
  }

  @Override
  public boolean isCancelled() {
    return mTask.isCancelled();
  }

  @Override
  public boolean isDone() {
    // Done means the task's status is FINISHED; a task that is pending or still running reports
    // false.
    return mTask.getStatus().equals(AsyncTask.Status.FINISHED);
  }
}
