/*
 * A base list screen that gates every resume on a boolean preference and then routes the account
 * state to overridable hooks. When the preference is unset it launches the terms screen for a
 * result and stops; onActivityResult then either stores the flag or finishes the screen. Once the
 * flag is set, each resume asks the authenticator for one of four states and calls exactly one
 * hook. Only the selection-needed hook has a default body. Both shared objects are fetched in
 * onCreate, so subclasses may use them from onCreate onward.
 */
package com.google.android.apps.enterprise.lookup;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * Base of the app's list screens. Shows the terms of service until they are accepted, then checks
 * the account state on every resume and hands it to the matching hook.
 */
public abstract class WhomListActivity extends ListActivity {

  /** Request code of the terms of service screen. */
  private static final int TOS_REQUEST = 1;

  /** The shared authenticator of the application. */
  protected GalAuthenticator mAuthenticator;

  /** The default shared preferences of the application. */
  protected SharedPreferences mSharedPrefs;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Both come from the application, so every screen built on this class shares one authenticator
    // and one preferences file.
    mAuthenticator = WhomApplication.getAuthenticator(getApplication());
    mSharedPrefs = WhomApplication.getSharedPreferences(getApplication());
  }

  @Override
  protected void onResume() {
    super.onResume();
    // A screen already closing, for example after the terms were declined, must not relaunch the
    // terms or open the account picker on its way out.
    if (isFinishing()) {
      return;
    }
    // The default of false means a fresh install, or cleared data, always shows the terms first.
    if (!mSharedPrefs.getBoolean(TosActivity.ACCEPTED_TOS_PREF, false)) {
      DebugLog.log(this, "Terms of service not accepted yet");
      startActivityForResult(new Intent(this, TosActivity.class), TOS_REQUEST);
      // Returning here keeps every account hook from running until the terms are accepted; the
      // result arrives before the next resume, which then checks again.
      return;
    }
    // Each of the four states maps to one hook and there is no default branch, so a subclass sees
    // exactly one hook call per resume.
    switch (mAuthenticator.getAccountState()) {
      case ACTIVE_IS_VALID:
        onResumeWithValidAccount();
        break;
      case ACTIVE_IS_INVALID:
        onActiveAccountIsInvalid();
        break;
      case SELECTION_NEEDED:
        onAccountSelectionNeeded();
        break;
      case NONE_AVAILABLE:
        onNoAccountsAvailable();
        break;
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Other request codes reach only the superclass, so subclasses can start their own screens for
    // a result without this method acting on them.
    if (requestCode == TOS_REQUEST) {
      if (resultCode == RESULT_OK) {
        // commit writes synchronously, so the onResume that follows this result already reads true
        // and goes on to the account checks.
        mSharedPrefs.edit().putBoolean(TosActivity.ACCEPTED_TOS_PREF, true).commit();
      } else {
        // Any result other than RESULT_OK, including a cancel from the back key, closes the
        // screen; the isFinishing check in onResume then stops a second terms launch.
        finish();
      }
    }
  }

  /** Called on resume when the active account is a valid one. */
  protected void onResumeWithValidAccount() {
  }

  /** Called on resume when the active account was removed from the phone. */
  protected void onActiveAccountIsInvalid() {
  }

  /** Called on resume when no account is chosen yet; opens the account picker. */
  protected void onAccountSelectionNeeded() {
    // A subclass that overrides this hook without calling super replaces the picker launch.
    startActivity(new Intent(this, AccountPickerActivity.class));
  }

  /** Called on resume when the phone has no account that the app can use. */
  protected void onNoAccountsAvailable() {
  }

  /** Forgets whatever this screen keeps for the active account. */
  protected void clearAccountSpecificState() {
  }
}
