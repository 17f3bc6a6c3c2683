/*
 * Finds or creates a contacts group with a given title, scoped to one account name and the fixed
 * account type "com.google.appslookup". Lookup and insert both go through the same account-scoped
 * URI, so a group created here is the one later found by title.
 */
package com.google.android.apps.enterprise.lookup.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

/**
 * Helper class that will determine existence and add a contact group for a particular account
 */
public class ContactGroupHelper {

  private final String mContactGroupName;
  private final ContentResolver mContentResolver;
  private final String mHostedDomainAccountName;

  public ContactGroupHelper(String contactGroupName, ContentResolver contentResolver,
      String hostedDomainAccountName) {
    mContactGroupName = contactGroupName;
    mContentResolver = contentResolver;
    mHostedDomainAccountName = hostedDomainAccountName;
  }

  public boolean contactGroupExists() {
    return getContactGroupId() != null;
  }

  /**
   * Returns the first matching row's ID as text, or null when the cursor is null or empty. If
   * several groups share the title, only the first row the provider returns is used. The cursor is
   * closed in every case.
   */
  public String getContactGroupId() {
    Cursor cursor =
        mContentResolver.query(buildUri(), new String[] {Groups._ID}, Groups.TITLE + "=?",
            new String[] {mContactGroupName}, null);
    try {
      return (cursor != null) && cursor.moveToFirst() ? cursor.getString(0) : null;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Inserts without checking first, so callers must test contactGroupExists beforehand or a second
   * group with the same title appears.
   */
  public void createContactGroup() {
    ContentValues newGroupValues = new ContentValues();
    newGroupValues.put(Groups.TITLE, mContactGroupName);
    newGroupValues.put(Groups.GROUP_VISIBLE, 1);
    mContentResolver.insert(buildUri(), newGroupValues);
  }

  /**
   * Both query parameters scope the provider to the account. CALLER_IS_SYNCADAPTER=true makes the
   * provider treat the call as coming from the account's own sync adapter.
   */
  private Uri buildUri() {
    return Groups.CONTENT_URI.buildUpon()
        .appendQueryParameter(RawContacts.ACCOUNT_NAME, mHostedDomainAccountName)
        .appendQueryParameter(RawContacts.ACCOUNT_TYPE, "com.google.appslookup")
        .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, Boolean.TRUE.toString())
        .build();

  }
}
