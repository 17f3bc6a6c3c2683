package com.google.android.apps.enterprise.lookup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.methods.HttpGet;

/** Logs in to the user's account. */
public class GalAuthenticator {
  private static final String GOOGLE_ACCOUNT_TYPE = "com.google";
  /**
   * Token type used to request tokens. Tokens are invalidated by their account type instead.
   */
  private static final String GAL_SERVICE = "cp";
  public static final boolean WAIT_FOR_CALLBACK = true;

  /** Suffixes of accounts not associated with a domain. */
  private static final String[] NON_HOSTED_ACCOUNT_SUFFIXES = new String[] { "@gmail.com", "@googlemail.com" };

  /**
   * Cached until invalidateCredentials. Set from the account manager callback.
   */
  String mAuthToken;  // Cached auth token for GAL.
  private Account mAccount;   // The account we currently want to use for GAL.
  private final AccountManagerDelegate mAccountManagerDelegate;
  private final Context mSharedPrefsContext;

  /** Describes whether the current account is valid. */
  public enum AccountState {
    /** The active account is a valid one. */
    ACTIVE_IS_VALID,
    /** An account has previously been set as active, but is currently set to something invalid. */
    ACTIVE_IS_INVALID,
    /** User must pick one of possibly many valid accounts. */
    SELECTION_NEEDED,
    /** There are no accounts associated with the phone. */
    NONE_AVAILABLE
  }

  public GalAuthenticator(
      Context sharedPrefsContext, AccountManagerDelegate accountManagerDelegate) {
    mSharedPrefsContext = sharedPrefsContext;
    mAccountManagerDelegate = accountManagerDelegate;
  }

  /**
   * Returns the cached token if there is one. Returns null when the active account is no longer on
   * the device. A non-blocking call usually returns null and the token is cached later by the
   * callback.
   */
  public String getAuthToken(boolean blocking, Activity activity) {
    if (mAuthToken != null) {
      DebugLog.log(this, "Already have cached auth token");
      return mAuthToken;
    }
    if (mAccount == null) {
      DebugLog.log(this, "Fetching active user Account");
      mAccount = getActiveAccount();
    }
    if (mAccount == null) {
      DebugLog.log(this, "Active user account is no longer on device");
      return null;
    }
    DebugLog.log(this, "Getting an auth token from android AccountManager");
    CountDownLatch latch = new CountDownLatch(1);
    AccountManagerCallback<Bundle> callback = new AndroidAuthTokenCallback(latch, activity);
    mAccountManagerDelegate.getAuthToken(mAccount, GAL_SERVICE, false, callback, null);
    if (blocking) {
      try {
        // Waits at most five seconds and ignores whether the latch was reached, so the result may
        // still be null.
        latch.await(5, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        // An interrupt ends the wait; whatever token is cached by then is returned.
        e.printStackTrace();
      }
    }
    return mAuthToken;
  }

  public void invalidateCredentials() {
    // Invalidate the stored token before forgetting it. Clearing mAccount makes the next request
    // look the account up by name again.
    mAccountManagerDelegate.invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, mAuthToken);
    mAuthToken = null;
    mAccount = null;
  }

  /** Adds HTTP header to GET req which gives it permission to access the GAL. */
  public void addGalAuthHeader(HttpGet req, Activity activity) {
    req.addHeader("Authorization", "GoogleLogin auth=" + getAuthToken(WAIT_FOR_CALLBACK, activity));
  }

  /**
   * Returns state of authenticator.
   *
   * <p>The user should be prompted to pick an account if there are multiple, or prompted to add an
   * account if there are none. the app should finish() itself if neither of these are possible.
   */
  public AccountState getAccountState() {
    String activeAccountName = getActiveAccountName();
    AccountState retVal;
    if (activeAccountName != null) {
      // Compared by exact text. Any other non-null name counts as valid, even if that account is
      // gone from the device.
      if (activeAccountName.equals(AccountsChangedReceiver.ACCOUNT_DELETED_MARKER)) {
        retVal = AccountState.ACTIVE_IS_INVALID;
      } else {
        retVal = AccountState.ACTIVE_IS_VALID;
      }
    } else {
      // check if any accounts are available for use. If so, have user choose one (or add a new
      // one); otherwise give the user a warning and quit.
      List<String> accountNames = getPotentialAccountNames();
      // Empty once accounts with the listed suffixes are filtered out.
      if (accountNames.isEmpty()) {
        retVal = AccountState.NONE_AVAILABLE;
      } else {
        retVal = AccountState.SELECTION_NEEDED;
      }
    }
    return retVal;
  }

  /**
   * Returns a list of account names associated with the device, filtering out accounts this app
   * can't use (such as unhosted gmail.com accounts).
   */
  public List<String> getPotentialAccountNames() {
    Account[] accounts = mAccountManagerDelegate.getAccountsByType(GOOGLE_ACCOUNT_TYPE);
    List<String> names = new ArrayList<String>();
    for (Account account : accounts) {
      if (!hasInvalidAccountSuffix(account.name)) {
        names.add(account.name);
      }
    }
    return names;
  }

  private boolean hasInvalidAccountSuffix(String accountName) {
    boolean invalid = false;
    for (String suffix : NON_HOSTED_ACCOUNT_SUFFIXES) {
      if (accountName.endsWith(suffix)) {
        invalid = true;
        break;
      }
    }
    return invalid;
  }

  /**
   * Returns the active account name. If no account is currently active, returns null.
   * If the active account has been removed from the device, returns a special string indicating
   * this event.
   *
   * @return The name of the active account, or null if no account is active.
   */
  public String getActiveAccountName() {
    SharedPreferences prefs = WhomApplication.getSharedPreferences(mSharedPrefsContext);
    return prefs.getString(WhomAboutActivity.PREF_ACTIVE_ACCOUNT, null);
  }

  /**
   * activeAccountName must not be null. Matching is exact and case-sensitive.
   */
  public boolean accountStillExists(String activeAccountName, List<String> potentialAccountNames) {
    boolean exists = false;
    for (String potentialAccountName : potentialAccountNames) {
      if (activeAccountName.equals(potentialAccountName)) {
        exists = true;
        break;
      }
    }
    return exists;
  }

  public void addAccount(Activity activity) {
    mAccountManagerDelegate.addAccount(GOOGLE_ACCOUNT_TYPE, GAL_SERVICE, null, null, activity,
        null, null);
  }

  private Account getActiveAccount() {
    String activeAccountName = getActiveAccountName();
    Account activeAccount = null;
    for (Account account : mAccountManagerDelegate.getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
      // A null active name matches no account, so null is returned.
      if (account.name.equals(activeAccountName)) {
        activeAccount = account;
        break;
      }
    }
    return activeAccount;
  }

  /**
   * Counts the latch down on both success and the permission prompt, so a blocking caller wakes
   * before the timeout.
   */
  private class AndroidAuthTokenCallback implements AccountManagerCallback<Bundle> {
    private final CountDownLatch mLatch;
    private final Activity mActivity;

    private AndroidAuthTokenCallback(CountDownLatch latch, Activity activity) {
      mLatch = latch;
      mActivity = activity;
    }

    @Override
    public void run(AccountManagerFuture<Bundle> result) {
      try {
        Bundle bundle = result.getResult();
        // KEY_INTENT means the user must grant access first. The token stays null until a later
        // request succeeds.
        if (bundle.containsKey(AccountManager.KEY_INTENT)) {
          Intent intent = (Intent) bundle.get(AccountManager.KEY_INTENT);
          // Counted down before startActivity, so the waiting thread does not sit out the timeout
          // while the prompt opens.
          mLatch.countDown();
          mActivity.startActivity(intent);
          DebugLog.log(this, "user needs to grant permissions!");
        } else {
          // May be null even without an exception.
          mAuthToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
          mLatch.countDown();
          if (mAuthToken == null) {
            DebugLog.log(this, "authToken was null");
          }
        }
      } catch (OperationCanceledException e) {
        // On these exceptions the token stays null; the latch is still released below, so a
        // blocking caller does not wait the full five seconds.
        DebugLog.log(this, "could not get auth token: " + e);
      } catch (AuthenticatorException e) {
        DebugLog.log(this, "could not get auth token: " + e);
      } catch (IOException e) {
        DebugLog.log(this, "could not get auth token: " + e);
      } finally {
        mLatch.countDown();
      }
    }
  }
}
