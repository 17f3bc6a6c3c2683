/*
 * Test helpers that play the device around the app: they reset the app's process-wide objects, add
 * accounts with auth tokens, run the main looper until a condition holds, and tap list rows. Task
 * keeps a stack of ActivityControllers and routes each started intent the way the manifest's
 * launch modes and the intent's flags would, moving screens through pause, stop, restart and
 * destroy. A test builds a Task from a first intent, calls follow after each action that starts a
 * screen, and calls back to press Back. Both deliver and settle keep only the top screen resumed.
 */
package com.google.android.apps.enterprise.lookup;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.directory.DirectoryServer;

/** Plays the phone's part for the tests: accounts, the main thread, taps and delivered intents. */
final class Host {
  /**
   * Auth token that signIn stores for its account; SearchTest also passes it to addAccount to give
   * an account a working token again.
   */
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
    // Each setter gets null, so no object set by an earlier test, such as a replaced HTTP client
    // factory, is seen by the next one.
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
      // The process is destroyed by a shutdown hook rather than after each class, so later test
      // classes in the same JVM reuse it.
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
      // Stored under token type cp. With a null token none is set, which SearchTest uses to make a
      // request fail.
      AccountManager.get(app()).setAuthToken(account, "cp", token);
    }
    return account;
  }

  /** Terms accepted and the given account, with a token, chosen. */
  static Account signIn(String name) {
    Account account = addAccount(name, TOKEN);
    // commit, unlike apply, writes before returning, so an activity launched next reads both the
    // accepted terms and the active account.
    prefs().edit().putBoolean(TosActivity.ACCEPTED_TOS_PREF, true)
        .putString("active_account", name).commit();
    return account;
  }

  /** Runs the main thread until the condition holds, for at most ten seconds. */
  static void waitFor(BooleanSupplier condition) {
    // Each pass runs the queued main-thread work and then sleeps 5 ms, so work on other threads
    // can post its results.
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      // Fails the test instead of looping forever when the condition never comes true.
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
    // The lambda keeps the intent it polls for, because getNextStartedActivity removes it from the
    // queue and a second call would not return it.
    waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
    return next[0];
  }

  /** Taps a row of the activity's list. */
  static void tapRow(ListView list, int position) {
    // Runs pending main-thread work first, so the row view built below reflects the adapter's
    // current data.
    idle();
    list.performItemClick(list.getAdapter().getView(position, null, list), position,
        list.getAdapter().getItemId(position));
  }

  /** The app's screens, bottom first, started, brought back and closed as the phone does. */
  static final class Task {
    /**
     * Bottom screen first; the last element is the top screen.
     */
    private final List<ActivityController<? extends Activity>> mScreens = new ArrayList<>();
    /**
     * True while the top screen is resumed. close clears it, so that settle restarts and resumes
     * the screen left on top.
     */
    private boolean mTopResumed;

    /** Starts the task with the screen that the intent names. */
    Task(Intent first) {
      deliver(first);
    }

    ActivityController<? extends Activity> controller() {
      return mScreens.get(mScreens.size() - 1);
    }

    Activity top() {
      return controller().get();
    }

    int size() {
      return mScreens.size();
    }

    /** Delivers the next intent that the app starts. */
    Activity follow() {
      deliver(nextStarted(top()));
      return top();
    }

    /**
     * Delivers an intent by the manifest: CLEAR_TOP closes the screens above the target's; the top
     * screen gets it in onNewIntent when it is the target and single top by its launch mode or
     * the intent's flag; otherwise a new screen starts.
     */
    void deliver(Intent intent) {
      // The package manager gives the target class and its manifest launch mode; an intent that
      // resolves to nothing fails here with a null dereference.
      ActivityInfo target = app().getPackageManager()
          .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo;
      boolean present = false;
      for (ActivityController<? extends Activity> screen : mScreens) {
        present |= screen.get().getClass().getName().equals(target.name);
      }
      // CLEAR_TOP pops screens only when the target is already in the stack. For example, with
      // screens A, B, C and a CLEAR_TOP intent for A, C and then B are closed, and A either gets
      // the intent or has a new A started above it.
      while (present && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
          && !top().getClass().getName().equals(target.name)) {
        close();
      }
      // Single top applies only when the target is already on top; with an empty stack a new
      // screen always starts.
      if (!mScreens.isEmpty() && top().getClass().getName().equals(target.name)
          && (target.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
              || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0)) {
        controller().newIntent(intent);
      } else {
        start(target.name, intent);
      }
      // Closes screens that finished while handling the intent and brings back the one left on
      // top.
      settle();
    }

    /** Presses Back on the top screen. */
    void back() {
      // Whatever the screen does on Back, settle closes it if it is now finishing and resumes the
      // one below.
      top().onBackPressed();
      settle();
    }

    private void start(String name, Intent intent) {
      // The old top is paused before the new screen is created and stopped only after the new one
      // is visible, in the platform's lifecycle order.
      ActivityController<? extends Activity> below = mScreens.isEmpty() ? null : controller();
      if (below != null) {
        below.pause();
      }
      ActivityController<? extends Activity> screen;
      try {
        screen = Robolectric.buildActivity(
            Class.forName(name).asSubclass(Activity.class), intent).create();
      } catch (ClassNotFoundException e) {
        throw new AssertionError(e);
      }
      if (screen.get().isFinishing()) {
        // A screen that finishes in onCreate is destroyed at once; the one below comes back.
        screen.destroy();
        if (below != null) {
          below.resume();
        }
        return;
      }
      mScreens.add(screen.start().postCreate(null).resume().visible());
      if (below != null) {
        below.stop();
      }
      mTopResumed = true;
    }

    /** Closes finishing screens from the top and brings back the one left on top. */
    private void settle() {
      // Loops because closing one screen can uncover another that finished while it was below.
      while (!mScreens.isEmpty() && top().isFinishing()) {
        close();
      }
      if (!mScreens.isEmpty() && !mTopResumed) {
        controller().restart().resume();
        mTopResumed = true;
      }
    }

    private void close() {
      ActivityController<? extends Activity> screen = mScreens.remove(mScreens.size() - 1);
      // Only the top screen is ever resumed. A screen closed after another close is already
      // stopped, so it is only destroyed.
      if (mTopResumed) {
        screen.pause().stop();
      }
      screen.destroy();
      // The screen now on top is stopped, so settle has to restart and resume it.
      mTopResumed = false;
    }
  }
}
