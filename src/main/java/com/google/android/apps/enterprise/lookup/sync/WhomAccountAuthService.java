/*
 * Bound service that creates a WhomAccountTypeAuthenticator when the service starts and hands its
 * binder to any client that binds.
 */
package com.google.android.apps.enterprise.lookup.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class WhomAccountAuthService extends Service {

  private WhomAccountTypeAuthenticator mAuthenticator;

  @Override
  public void onCreate() {
    mAuthenticator = new WhomAccountTypeAuthenticator(this);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return mAuthenticator.getIBinder();
  }

}
