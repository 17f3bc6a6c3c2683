package com.google.android.apps.enterprise.lookup;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * unit testable delegate for querying the package manager for intent availability
 */
public class IntentChecker {

  /** @return true if the given intent has handlers that respond */
  public boolean isIntentAvailable(PackageManager pm, Intent intent) {
    // MATCH_DEFAULT_ONLY counts only activities accepting CATEGORY_DEFAULT, the ones startActivity
    // can resolve for an implicit intent.
    List<ResolveInfo> resolveInfos =
        pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    return !resolveInfos.isEmpty();
  }

}
