/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * lacks. Backed by SQLite, it holds the groups, raw contacts and data rows with the columns that
 * the app writes and queries. Tests and the start register it for the contacts authority.
 */
package stubs.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;

import java.util.List;

import org.robolectric.Robolectric;

public class ContactsProviderStub extends ContentProvider {
  private SQLiteOpenHelper mHelper;

  @Override
  public boolean onCreate() {
    mHelper = new SQLiteOpenHelper(getContext(), "contacts-stub.db", null, 1) {
      @Override
      public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY, title TEXT, group_visible"
            + " INTEGER, account_name TEXT, account_type TEXT)");
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_name TEXT,"
            + " account_type TEXT, sync1 TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER,"
            + " mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT)");
      }

      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      }
    };
    return true;
  }

  /** The table is the first path segment: groups, raw_contacts or data. */
  private static String table(Uri uri) {
    return uri.getPathSegments().get(0);
  }

  /** Adds the row id of a content://.../table/ID uri to the selection. */
  private static String where(Uri uri, String selection) {
    List<String> segments = uri.getPathSegments();
    if (segments.size() < 2) {
      return selection;
    }
    String byId = "_id=" + Long.parseLong(segments.get(1));
    return selection == null ? byId : "(" + selection + ") AND " + byId;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    return mHelper.getReadableDatabase().query(table(uri), projection, where(uri, selection),
        selectionArgs, null, null, sortOrder);
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    ContentValues row = new ContentValues(values);
    // Groups take their account from the uri's query parameters, as the app passes it.
    for (String column : new String[] {RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE}) {
      if (uri.getQueryParameter(column) != null) {
        row.put(column, uri.getQueryParameter(column));
      }
    }
    long id = mHelper.getWritableDatabase().insertOrThrow(table(uri), null, row);
    return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return mHelper.getWritableDatabase().update(table(uri), values, where(uri, selection),
        selectionArgs);
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    // Rows are removed at once. The real contacts provider, unless the caller marks itself a sync
    // adapter, only flags a deleted raw contact as deleted.
    return mHelper.getWritableDatabase().delete(table(uri), where(uri, selection), selectionArgs);
  }

  @Override
  public String getType(Uri uri) {
    // The real contacts provider returns the MIME type of each of its uris; this stub always
    // returns null.
    return null;
  }

  /** Registers a new, empty stand-in for the contacts authority of the given context. */
  public static ContactsProviderStub register(Context context) {
    context.deleteDatabase("contacts-stub.db");
    ProviderInfo info = new ProviderInfo();
    info.authority = ContactsContract.AUTHORITY;
    return Robolectric.buildContentProvider(ContactsProviderStub.class)
        .create(info).get();
  }
}
