package com.google.android.apps.enterprise.lookup;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import stubs.directory.DirectoryServer;

/** Plays the phone's part for the tests: accounts, the main thread, taps and delivered intents. */
final class Host {
  static final String TOKEN = "token-1";

  private Host() {
  }

  static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  static SharedPreferences prefs() {
    return PreferenceManager.getDefaultSharedPreferences(app());
  }

  /** Forgets the app's shared objects, as a new process would. */
  static void newProcess() {
    WhomApplication.setAuthenticator(null);
    WhomApplication.setSharedPreferences(null);
    WhomApplication.setAccountManagerDelegate(null);
    WhomApplication.setIntentChecker(null);
    WhomApplication.setHttpClientFactory(null);
  }

  private static boolean sDirectoryStarted;

  /** Starts the directory stand-in once for this JVM; it stops when the JVM ends. */
  static void startDirectory() throws Exception {
    if (!sDirectoryStarted) {
      sDirectoryStarted = true;
      Process directory = DirectoryServer.start();
      if (directory != null) {
        Runtime.getRuntime().addShutdownHook(new Thread(directory::destroy));
      }
    }
  }

  /** Puts an account on the phone, with a token for the directory when one is given. */
  static Account addAccount(String name, String token) {
    Account account = new Account(name, "com.google");
    shadowOf(AccountManager.get(app())).addAccount(account);
    if (token != null) {
      AccountManager.get(app()).setAuthToken(account, "cp", token);
    }
    return account;
  }

  /** Terms accepted and the given account, with a token, chosen. */
  static Account signIn(String name) {
    Account account = addAccount(name, TOKEN);
    prefs().edit().putBoolean(TosActivity.ACCEPTED_TOS_PREF, true)
        .putString("active_account", name).commit();
    return account;
  }

  /** Runs the main thread until the condition holds, for at most ten seconds. */
  static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      idle();
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** Runs what is queued on the main thread. */
  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Waits for the activity to start another one and returns its intent. */
  static Intent nextStarted(Activity activity) {
    Intent[] next = new Intent[1];
    waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
    return next[0];
  }

  /** Taps a row of the activity's list. */
  static void tapRow(ListView list, int position) {
    idle();
    list.performItemClick(list.getAdapter().getView(position, null, list), position,
        list.getAdapter().getItemId(position));
  }
}
