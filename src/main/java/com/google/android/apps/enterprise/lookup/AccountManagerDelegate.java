/*
 * Forwards account listing, auth token requests and invalidation, and account creation to the
 * AccountManager given at construction, passing each argument through unchanged. No state is kept
 * beyond that manager.
 */
package com.google.android.apps.enterprise.lookup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

/**
 * Wraps an {@link AccountManager} and forwards calls for the methods that this app needs to that
 * instance.
 */
public class AccountManagerDelegate {

  /**
   * Set once by the constructor and used by every method, so a null manager fails only when a
   * method is first called.
   */
  private final AccountManager mRealManager;

  /**
   * Creates a delegate object.
   * @param realManager The AccountManager to use for each method implemented.
   */
  public AccountManagerDelegate(AccountManager realManager) {
    this.mRealManager = realManager;
  }

  public Account[] getAccountsByType(String type) {
    return mRealManager.getAccountsByType(type);
  }

  public void getAuthToken(Account account,
                           String authTokenType,
                           boolean notifyAuthFailure,
                           AccountManagerCallback<Bundle> callback,
                           Handler handler) {
    // Returns nothing; the token arrives through callback, which runs on handler's thread, or on
    // the main thread when handler is null.
    mRealManager.getAuthToken(account, authTokenType, notifyAuthFailure, callback, handler);
  }

  public void invalidateAuthToken(String accountType,
                                  String authToken) {
    mRealManager.invalidateAuthToken(accountType, authToken);
  }

  public void addAccountExplicitly(Account account, String password, Bundle extras) {
    // The boolean AccountManager returns is dropped, so callers cannot tell whether the account
    // was added.
    mRealManager.addAccountExplicitly(account, password, extras);
  }

  public AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType,
      String[] requiredFeatures, Bundle addAccountOptions, Activity activity,
      AccountManagerCallback<Bundle> callback, Handler handler) {
    // The future is returned as well as the callback being passed on, so a caller may block on it
    // instead of waiting for the callback.
    return mRealManager.addAccount(accountType, authTokenType, requiredFeatures, addAccountOptions,
        activity, callback, handler);
  }

}
