/*
 * Bound service that exposes one WhomContactSyncAdapter binder to the sync framework.
 */
package com.google.android.apps.enterprise.lookup.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class WhomContactSyncService extends Service {

  private WhomContactSyncAdapter mSyncAdapter;

  @Override
  public synchronized void onCreate() {
    // The null check and synchronized method keep a single adapter per service instance. The
    // adapter uses the application context, not the service.
    if (mSyncAdapter == null) {
      mSyncAdapter = new WhomContactSyncAdapter(getApplicationContext(), false);
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    // This relies on onCreate having already run, which the service lifecycle ensures before
    // binding.
    return mSyncAdapter.getSyncAdapterBinder();
  }

}
