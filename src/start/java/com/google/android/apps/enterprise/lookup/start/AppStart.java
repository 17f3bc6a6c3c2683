/*
 * Starts the directory server process and registers the contacts provider stub, then resolves the
 * package's launch intent and builds that activity through its lifecycle. It follows at most one
 * activity that the first screen started. Then it prints the class name of the screen it ended on
 * and every visible non-empty text in that screen's view tree. The server process is destroyed in
 * finally even when a step throws.
 */
package com.google.android.apps.enterprise.lookup.start;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.contacts.ContactsProviderStub;
import stubs.directory.DirectoryServer;

/**
 * The app's start: does what a phone's launcher does, under Robolectric, with the stand-ins
 * running, and prints the screen that shows and its visible text. Run it with
 * {@code mvn -q -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

  /** Resolves the launcher activity through the package manager and starts it. */
  @Test
  public void start() throws Exception {
    // May be null, which the finally block allows for.
    Process directory = DirectoryServer.start();
    try {
      Context context = RuntimeEnvironment.getApplication();
      // Registered before the first screen starts, so the screen finds the provider in place.
      ContactsProviderStub.register(context);
      Intent launch =
          context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
      Activity screen = launch(launch);
      // The host starts what the first screen asks for, as the phone would.
      Intent next = org.robolectric.Shadows.shadowOf(screen).getNextStartedActivity();
      // Only one hop is followed; a screen started by the second screen is not launched.
      if (next != null) {
        screen = launch(next);
      }
      System.out.println("Screen: " + screen.getClass().getSimpleName());
      printText(screen.getWindow().getDecorView());
    } finally {
      if (directory != null) {
        directory.destroy();
      }
    }
  }

  private static Activity launch(Intent intent) throws ClassNotFoundException {
    // asSubclass fails with ClassCastException if the named class is not an Activity.
    Class<? extends Activity> activity =
        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    // setup drives the activity through create, start and resume, so anything the screen starts on
    // resume has already been requested when this returns.
    return Robolectric.buildActivity(activity, intent).setup().get();
  }

  private static void printText(View view) {
    // An invisible view is skipped together with its whole subtree, since the method returns
    // before recursing.
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    // Buttons are TextViews too, so their labels print as well; empty texts are left out.
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println("  " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      // Children are visited depth first in child order, so the output follows the layout from top
      // to bottom.
      for (int i = 0; i < group.getChildCount(); i++) {
        printText(group.getChildAt(i));
      }
    }
  }
}
