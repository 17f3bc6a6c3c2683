/*
 * Answers the account manager's calls for the app's own account type. Adding accounts, confirming
 * or updating credentials and getting tokens all return the same error bundle from one helper.
 * Feature queries always answer false, and editing properties throws. The error bundle uses
 * AccountManager's unsupported-operation code with a fixed message.
 */
package com.google.android.apps.enterprise.lookup.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

/**
 * Authenticator of the app's own account type, which holds the contacts added to the phone. That
 * account is made by the app itself and lives only on the phone: there is no sign-in, password or
 * token to hand out.
 */
public class WhomAccountTypeAuthenticator extends AbstractAccountAuthenticator {

  public WhomAccountTypeAuthenticator(Context context) {
    super(context);
  }

  @Override
  public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
    // Throws instead of returning the error bundle, so this call is the only one that fails with
    // an exception rather than a result.
    throw new UnsupportedOperationException();
  }

  @Override
  public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
      String authTokenType, String[] requiredFeatures, Bundle options) {
    // Returning the error bundle, rather than an intent or a new account, makes an add-account
    // request for this type end with an error.
    return unsupported();
  }

  @Override
  public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
      Bundle options) {
    return unsupported();
  }

  @Override
  public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
      String authTokenType, Bundle options) {
    return unsupported();
  }

  @Override
  public String getAuthTokenLabel(String authTokenType) {
    // With no tokens to hand out, no token type has a label.
    return null;
  }

  @Override
  public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
      String authTokenType, Bundle options) {
    return unsupported();
  }

  @Override
  public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
      String[] features) {
    Bundle result = new Bundle();
    // Answers false for every feature list, an empty list included.
    result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
    return result;
  }

  /**
   * Builds a new bundle on each call, so callers never share or alter one result.
   */
  private Bundle unsupported() {
    Bundle result = new Bundle();
    result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION);
    result.putString(AccountManager.KEY_ERROR_MESSAGE, "The account lives only on this phone");
    return result;
  }
}
