package com.google.android.apps.enterprise.lookup;

import android.util.Log;

public class DebugLog {
  /**
   * A compile-time constant; when false, the body of log is dropped.
   */
  private static final boolean ACTUALLY_LOG = true;

  /**
   * Logs a message, as long as ACTUALLY_LOG is true.
   * The tag will be the class of the instance passed in.
   *
   * @param msg the message to log
   */
  @SuppressWarnings("unused")
  public static void log(Object instance, String msg) {
    if (ACTUALLY_LOG) {
      // The tag is "whom-" plus the caller's simple class name, for example
      // "whom-ContactListActivity".
      Log.d("whom-" + instance.getClass().getSimpleName(), msg);
    }
  }
}
