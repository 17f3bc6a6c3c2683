/*
 * Robolectric tests of the terms gate, the account checks on resume, the account picker and the
 * accounts-changed receiver, each run after setUp calls Host.newProcess. State is arranged through
 * Host helpers and the default preferences, and results are read back from the same preferences,
 * the AccountManager, open dialogs and started intents. ContactListActivity serves as the screen
 * under test for the terms and account-state paths. AccountPickerActivity is built directly for
 * the picker tests.
 */
package com.google.android.apps.enterprise.lookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.CheckedTextView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Terms, account state, account picker and accounts-changed broadcast. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

  @Before
  public void setUp() {
    Host.newProcess();
  }

  private static ActivityController<ContactListActivity> launch() {
    // ACTION_MAIN matches a launcher start; because setup runs through resume, the terms and
    // account checks have already run when this returns.
    return Robolectric.buildActivity(ContactListActivity.class, new Intent(Intent.ACTION_MAIN))
        .setup();
  }

  @Test
  public void termsShowOnFirstStartAcceptGoesOnDeclineCloses() {
    // An account with no token is enough here, since the terms gate comes before any account
    // check.
    Host.addAccount("ann@example.com", null);
    ActivityController<ContactListActivity> list = launch();
    Intent tosIntent = Host.nextStarted(list.get());
    assertEquals(TosActivity.class.getName(), tosIntent.getComponent().getClassName());

    TosActivity tos = Robolectric.buildActivity(TosActivity.class, tosIntent).setup().get();
    // button2 is the declining button; its result code is read back from the terms screen below.
    tos.findViewById(android.R.id.button2).performClick();
    assertTrue(tos.isFinishing());
    // Hands the terms screen's result back to the list as the platform would; after a decline the
    // list must close.
    shadowOf(list.get()).receiveResult(tosIntent, shadowOf(tos).getResultCode(), null);
    assertTrue(list.get().isFinishing());

    list = launch();
    // The flag stayed unset after the decline, so a new launch shows the terms again.
    tosIntent = Host.nextStarted(list.get());
    tos = Robolectric.buildActivity(TosActivity.class, tosIntent).setup().get();
    tos.findViewById(android.R.id.button1).performClick();
    // Pausing, handing over the result and then resuming follows the platform order, where
    // onActivityResult runs before onResume, so the resume reads the stored flag.
    list.pause();
    shadowOf(list.get()).receiveResult(tosIntent, shadowOf(tos).getResultCode(), null);
    list.resume();
    assertTrue(Host.prefs().getBoolean(TosActivity.ACCEPTED_TOS_PREF, false));
    assertFalse(list.get().isFinishing());
    // On to the account checks: a hosted account and none chosen opens the picker.
    assertEquals(AccountPickerActivity.class.getName(),
        Host.nextStarted(list.get()).getComponent().getClassName());

    // The flag persisted, so this launch skips the terms entirely and goes straight to the picker.
    list = launch();
    assertEquals(AccountPickerActivity.class.getName(),
        Host.nextStarted(list.get()).getComponent().getClassName());
  }

  @Test
  public void onlyGmailAccountsShowNoAccountsDialogAndExitFinishes() {
    // Terms are accepted up front so the launch reaches the account checks.
    Host.prefs().edit().putBoolean(TosActivity.ACCEPTED_TOS_PREF, true).commit();
    Host.addAccount("someone@gmail.com", null);
    Host.addAccount("other@googlemail.com", null);
    // A stored last query lets the test show that the no-accounts path clears it.
    Host.prefs().edit().putString(ContactListActivity.LAST_QUERY_PREF, "old").commit();
    ContactListActivity list = launch().get();

    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    assertEquals(list.getString(R.string.no_accounts_dialog_title),
        shadowOf(dialog).getTitle().toString());
    assertNull(list.getLastQuery());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // waitFor allows the screen to finish after the button click returns rather than during it.
    Host.waitFor(list::isFinishing);
  }

  @Test
  public void deletedAccountShowsDialogAndExitForgetsIt() {
    Host.signIn("ann@example.com");
    // The receiver's deleted marker is written by hand, so the screen sees an active account that
    // was removed.
    Host.prefs().edit().putString("active_account", AccountsChangedReceiver.ACCOUNT_DELETED_MARKER)
        .commit();
    ContactListActivity list = launch().get();

    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    assertEquals(list.getString(R.string.account_removed_dialog_title),
        shadowOf(dialog).getTitle().toString());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Host.waitFor(list::isFinishing);
    // Exiting removes the active account preference altogether instead of leaving the marker
    // behind.
    assertNull(Host.prefs().getString("active_account", null));
  }

  @Test
  public void pickerListsHostedAccountsAndPickingOneReplacesTheOld() {
    Account ann = Host.signIn("ann@example.com");
    Account bob = Host.addAccount("bob@example.com", "token-2");
    // With ann, bob and a gmail account, only the two hosted accounts should become picker rows.
    Host.addAccount("carl@gmail.com", null);
    GalAuthenticator authenticator = WhomApplication.getAuthenticator(Host.app());
    // Waits until ann's token is fetched, so the switch below has an old token to drop.
    Host.waitFor(() -> authenticator.getAuthToken(false, null) != null);

    AccountPickerActivity picker =
        Robolectric.buildActivity(AccountPickerActivity.class).setup().get();
    ListView rows = picker.getListView();
    assertEquals(2, rows.getAdapter().getCount());
    CheckedTextView first = (CheckedTextView) rows.getAdapter().getView(0, null, rows);
    CheckedTextView second = (CheckedTextView) rows.getAdapter().getView(1, null, rows);
    assertEquals("ann@example.com", first.getText().toString());
    // The row of the current active account starts checked.
    assertTrue(first.isChecked());
    assertFalse(second.isChecked());

    Host.tapRow(rows, 1);
    assertEquals("bob@example.com", Host.prefs().getString("active_account", null));
    // The flag tells the list screen that the account changed since it last ran.
    assertTrue(Host.prefs().getBoolean(ContactListActivity.ACCOUNT_CHANGED_PREF, false));
    // The old token is dropped from the account manager, and one is asked for the new account.
    assertNull(AccountManager.get(Host.app()).peekAuthToken(ann, "cp"));
    Host.waitFor(() -> "token-2".equals(authenticator.getAuthToken(false, null)));
    assertTrue(picker.isFinishing());
    // The new account's token is in the account manager once the picker has finished.
    assertEquals("token-2", AccountManager.get(Host.app()).peekAuthToken(bob, "cp"));
  }

  @Test
  public void addAccountButtonAsksForAGoogleAccount() {
    Host.signIn("ann@example.com");
    String[] asked = new String[1];
    // The authenticator is replaced by one whose delegate records the requested account type and
    // returns null instead of starting a real add-account flow.
    WhomApplication.setAuthenticator(new GalAuthenticator(Host.app(),
        new AccountManagerDelegate(AccountManager.get(Host.app())) {
          @Override
          public android.accounts.AccountManagerFuture<Bundle> addAccount(String accountType,
              String authTokenType, String[] requiredFeatures, Bundle options, Activity activity,
              android.accounts.AccountManagerCallback<Bundle> callback, Handler handler) {
            asked[0] = accountType;
            return null;
          }
        }));
    AccountPickerActivity picker =
        Robolectric.buildActivity(AccountPickerActivity.class).setup().get();
    picker.findViewById(R.id.add_account_button).performClick();
    assertEquals("com.google", asked[0]);
  }

  @Test
  public void accountsChangedBroadcastMarksOnlyAMissingActiveAccount() {
    Host.signIn("ann@example.com");
    Intent changed = new Intent("android.accounts.LOGIN_ACCOUNTS_CHANGED");
    // The active account still exists, so the broadcast leaves the preference unchanged.
    Host.app().sendBroadcast(changed);
    Host.idle();
    assertEquals("ann@example.com", Host.prefs().getString("active_account", null));

    // The active account is set to a name that no account on the phone has.
    Host.prefs().edit().putString("active_account", "gone@example.com").commit();
    // A broadcast sent to the receiver by name with no action is ignored.
    Host.app().sendBroadcast(new Intent(Host.app(), AccountsChangedReceiver.class));
    Host.idle();
    assertEquals("gone@example.com", Host.prefs().getString("active_account", null));
    // The real broadcast finds the active account missing and replaces it with the deleted marker.
    Host.app().sendBroadcast(changed);
    Host.idle();
    assertEquals(AccountsChangedReceiver.ACCOUNT_DELETED_MARKER,
        Host.prefs().getString("active_account", null));
  }
}
