/*
 * Sync adapter shell for the account's contacts. It passes context and autoInitialize to the
 * framework base class, which runs onPerformSync on its own thread.
 */
package com.google.android.apps.enterprise.lookup.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

public class WhomContactSyncAdapter extends AbstractThreadedSyncAdapter {

  /**
   * Constructs a syncadapter for the App Lookup contact table
   */
  public WhomContactSyncAdapter(Context context, boolean autoInitialize) {
    super(context, autoInitialize);
  }

  /**
   * Returns immediately without reading the provider or touching syncResult, so each sync request
   * finishes with no changes.
   */
  @Override
  public void onPerformSync(Account account, Bundle extras, String authority,
      ContentProviderClient provider, SyncResult syncResult) {
  }

}
