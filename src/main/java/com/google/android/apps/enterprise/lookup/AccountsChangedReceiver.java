package com.google.android.apps.enterprise.lookup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * Listens for intents that indicate a new account has been added to or an existing account has
 * been changed in the set of accounts available on the system. Marks the active account as deleted
 * in the preferences in the event that it no longer exists.
 */
public class AccountsChangedReceiver extends BroadcastReceiver {
  
  public static final String ACCOUNT_DELETED_MARKER = "(Active account was deleted)";

  @Override
  public void onReceive(Context context, Intent intent) {
    // Other broadcasts delivered to this receiver are ignored.
    if (!"android.accounts.LOGIN_ACCOUNTS_CHANGED".equals(intent.getAction())) {
      return;
    }
    
    DebugLog.log(this, "Received account change intent: " + intent.toString());
    GalAuthenticator authenticator = WhomApplication.getAuthenticator(context);
    List<String> accountNames = authenticator.getPotentialAccountNames();
    String activeAccount = authenticator.getActiveAccountName();
    // Nothing is written when no account has ever been chosen. The marker replaces the stored
    // name, so no row in the account picker shows as checked.
    if (activeAccount != null && !authenticator.accountStillExists(activeAccount, accountNames)) {
      DebugLog.log(this, "marking account as removed");
      WhomApplication.getSharedPreferences(context).edit().putString(
          WhomAboutActivity.PREF_ACTIVE_ACCOUNT, ACCOUNT_DELETED_MARKER).commit();
    }
  }

}
