package com.google.android.apps.enterprise.lookup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.provider.SearchRecentSuggestions;

/**
 * Creates dialogs displayed by the application.
 */
public class DialogFactory {

  /** A dialog to tell the user that no accounts are available on the device. */
  public AlertDialog getFatalNoAccountAvailable(final Activity activity) {
    // Not cancelable, so Back can't dismiss it. Exit is the only way out.
    return new AlertDialog.Builder(activity)
        .setTitle(R.string.no_accounts_dialog_title)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setMessage(R.string.no_accounts_dialog_message)
        .setPositiveButton(
            R.string.exit,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                activity.finish();
              }
            })
        .setCancelable(false)
        .create();
  }

  /**
   * The user removed the account set as active for this app. Give them a fatal error alert, then
   * quit.
   */
  public AlertDialog getFatalAccountRemoved(final Activity activity) {
    return new AlertDialog.Builder(activity)
        .setTitle(R.string.account_removed_dialog_title)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setMessage(R.string.account_removed_dialog_message)
        .setPositiveButton(
            R.string.exit,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int whichButton) {
                // Clear the active account so the app resets itself when started again.
                SharedPreferences prefs = WhomApplication.getSharedPreferences(
                    activity.getApplication());
                // Storing null removes the key, so getAccountState returns SELECTION_NEEDED or
                // NONE_AVAILABLE instead of ACTIVE_IS_INVALID.
                prefs.edit().putString(WhomAboutActivity.PREF_ACTIVE_ACCOUNT, null).commit();
                activity.finish();
              }
            })
        .setCancelable(false)
        .create();
  }

  /** Asks the user to confirm deletion of all SearchRecentSuggestions. */
  public AlertDialog getConfirmClearSavedQueries(final ContactListActivity contactListActivity) {
    return new AlertDialog.Builder(contactListActivity)
        .setTitle(R.string.confirm_clear_title)
        .setMessage(R.string.confirm_clear_message)
        .setPositiveButton(
            R.string.ok_button,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                // The authority and mode must match the ones the recent-query provider was set up
                // with, or different history is cleared.
                new SearchRecentSuggestions(
                    contactListActivity, RecentQueryProvider.AUTHORITY, RecentQueryProvider.MODE)
                        .clearHistory();
                // Clearing saved searches also wipes the stored contacts and the last query and
                // result.
                contactListActivity.clearAccountSpecificState();
              }
            })
        .setNegativeButton(R.string.cancel_button, null)
        .create();
  }
}
