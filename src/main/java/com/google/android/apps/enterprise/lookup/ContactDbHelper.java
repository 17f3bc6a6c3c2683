package com.google.android.apps.enterprise.lookup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import com.google.android.apps.enterprise.lookup.model.Contact;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages the creation of a database for storing directory contact information on the phone.
 */
public class ContactDbHelper {

  private static final String DATABASE_TABLE = "contacts";
  /**
   * Raising this version makes onUpgrade drop and recreate the table, discarding every stored
   * contact. Bump it whenever the columns in onCreate change.
   */
  private static final int DATABASE_VERSION = 9;

  // Joins the phone numbers of one kind into a single column value.
  public static final String PHONE_NUMBER_SEPARATOR = "SEP";

  public static final String PROD_DATABASE_NAME = "directory_search.db";

  /**
   * Constant access to all of the column names that this DB contains.
   */
  public static class ContactFields {
    public static final String ROW_ID = "_id";
    public static final String FULLNAME = "fullname";
    public static final String FIRSTNAME = "firstname";
    public static final String LASTNAME = "lastname";
    public static final String USERNAME = "username";
    public static final String TITLE = "title";
    public static final String OFFICE_LOC = "office_loc";
    public static final String OFFICE_DESK = "office_desk";
    public static final String PHONES_OFFICE = "phones_office";
    public static final String PHONES_CELL = "phones_cell";
    public static final String PHONES_HOME = "phones_home";
    public static final String PHONES_GOOGLEVOICE = "phones_googlevoice";
    public static final String PHONES_PAGER = "phones_pager";
    public static final String PHONES_OTHER = "phones_other";
    public static final String PHONES_BRIDGE = "phones_bridge";
    public static final String PHOTO_URL = "photo_url";
    public static final String NICKNAME = "nickname";
    public static final String BIRTHDAY = "birthday";
    public static final String POSTAL_ADDRESS = "postal_address";
    public static final String MANAGER = "manager";
    public static final String ASSISTANT = "assistant";

    /**
     * Every column created in onCreate must be listed here. buildContactDataListFromCursor looks
     * each one up and throws if it is missing from the query.
     */
    public static final String[] ALL_FIELDS = {
      ROW_ID, FULLNAME, FIRSTNAME, LASTNAME, USERNAME, TITLE, OFFICE_LOC, OFFICE_DESK,
      PHONES_OFFICE, PHONES_CELL, PHONES_HOME, PHONES_GOOGLEVOICE, PHONES_PAGER, PHONES_OTHER,
      PHONES_BRIDGE, PHOTO_URL, NICKNAME, BIRTHDAY, POSTAL_ADDRESS, MANAGER, ASSISTANT};
  }

  private static class DatabaseHelper extends SQLiteOpenHelper {
    DatabaseHelper(Context context, String dbName) {
      super(context, dbName, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      // Column order here differs from ALL_FIELDS. That is harmless because reads locate columns
      // by name.
      db.execSQL("CREATE TABLE " + DATABASE_TABLE + " ("
          + ContactFields.ROW_ID + " INTEGER PRIMARY KEY,"
          + ContactFields.FIRSTNAME + " TEXT,"
          + ContactFields.LASTNAME + " TEXT,"
          + ContactFields.FULLNAME + " TEXT,"
          + ContactFields.USERNAME + " TEXT,"
          + ContactFields.TITLE + " TEXT,"
          + ContactFields.OFFICE_LOC + " TEXT,"
          + ContactFields.OFFICE_DESK + " TEXT,"
          + ContactFields.PHONES_OFFICE + " TEXT,"
          + ContactFields.PHONES_CELL + " TEXT,"
          + ContactFields.PHONES_HOME + " TEXT,"
          + ContactFields.PHONES_GOOGLEVOICE + " TEXT,"
          + ContactFields.PHONES_PAGER + " TEXT,"
          + ContactFields.PHONES_OTHER + " TEXT,"
          + ContactFields.PHONES_BRIDGE + " TEXT,"
          + ContactFields.PHOTO_URL + " TEXT,"
          + ContactFields.NICKNAME + " TEXT,"
          + ContactFields.BIRTHDAY + " TEXT,"
          + ContactFields.POSTAL_ADDRESS + " TEXT,"
          + ContactFields.MANAGER + " TEXT,"
          + ContactFields.ASSISTANT + " TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // No data is migrated. Any version change replaces the table with an empty one.
      db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
      onCreate(db);
    }
  }

  private final Context mContext;
  private final String mDatabaseName;
  private DatabaseHelper mDbHelper;
  private SQLiteDatabase mDb;

  /**
   * Constructor - takes the context to allow the database to be
   * opened/created
   *
   * @param ctx the Context within which to work
   */
  public ContactDbHelper(Context ctx, String databaseName) {
    this.mContext = ctx;
    this.mDatabaseName = databaseName;
  }

  /**
   * Open the database. If it cannot be opened, try to create a new instance of
   * the database. If it cannot be created, throw an exception to signal the
   * failure
   *
   * @return this (self reference, allowing this to be chained in an
   *         initialization call)
   * @throws SQLException if the database could be neither opened or created
   */
  public ContactDbHelper open() throws SQLException {
    // This must run before any other method, because until then mDb and mDbHelper are null.
    // getWritableDatabase runs onCreate or onUpgrade when the file is new or at an older version.
    mDbHelper = new DatabaseHelper(mContext, mDatabaseName);
    mDb = mDbHelper.getWritableDatabase();
    return this;
  }

  public void close() {
    // Closes the database opened by open(). mDb must not be used afterwards.
    mDbHelper.close();
  }

  /**
   * Create a new contact using the provided parameters. If the contact is
   * successfully created return the new rowId for that contact, otherwise return a -1 to indicate
   * failure.
   */
  public long createContact(Contact contact) {
    // Null fields are stored as SQL NULL. The row id is left out so SQLite assigns it.
    ContentValues initialValues = new ContentValues();
    initialValues.put(ContactFields.FULLNAME, contact.getFullName());
    initialValues.put(ContactFields.FIRSTNAME, contact.getFirstName());
    initialValues.put(ContactFields.LASTNAME, contact.getLastName());
    initialValues.put(ContactFields.USERNAME, contact.getUserName());
    initialValues.put(ContactFields.TITLE, contact.getTitle());
    initialValues.put(ContactFields.OFFICE_LOC, contact.getOfficeLoc());
    initialValues.put(ContactFields.OFFICE_DESK, contact.getOfficeDesk());
    initialValues.put(ContactFields.PHONES_OFFICE, serializePhones(contact.getPhonesOffice()));
    initialValues.put(ContactFields.PHONES_CELL, serializePhones(contact.getPhonesCell()));
    initialValues.put(ContactFields.PHONES_HOME, serializePhones(contact.getPhonesHome()));
    initialValues.put(ContactFields.PHONES_GOOGLEVOICE, serializePhones(contact.getPhonesGooglevoice()));
    initialValues.put(ContactFields.PHONES_PAGER, serializePhones(contact.getPhonesPager()));
    initialValues.put(ContactFields.PHONES_OTHER, serializePhones(contact.getPhonesOther()));
    initialValues.put(ContactFields.PHONES_BRIDGE, serializePhones(contact.getPhonesBridge()));
    initialValues.put(ContactFields.PHOTO_URL, contact.getPhotoUrl());
    initialValues.put(ContactFields.NICKNAME, contact.getNickname());
    initialValues.put(ContactFields.BIRTHDAY, contact.getBirthday());
    initialValues.put(ContactFields.POSTAL_ADDRESS, contact.getPostalAddress());
    initialValues.put(ContactFields.MANAGER, contact.getManager());
    initialValues.put(ContactFields.ASSISTANT, contact.getAssistant());
    // insert returns -1 on failure instead of throwing, so a failed row does not abort an
    // enclosing transaction.
    return mDb.insert(DATABASE_TABLE, null, initialValues);
  }

  /**
   * Deletes all contacts in the database.
   *
   * @return true if deleted, false otherwise.
   */
  public boolean deleteAllContacts() {
    // The where clause "1" deletes every row and has delete return the number of rows removed, so
    // an already empty table yields false.
    int doneDelete = mDb.delete(DATABASE_TABLE, "1", null);
    return doneDelete > 0;
  }

  /**
   * @return a list of all contacts in the database.
   */
  public List<Contact> getAllContacts() {
    // No sort order is given, so the list comes back in whatever order SQLite returns.
    Cursor cursor = mDb.query(DATABASE_TABLE, ContactFields.ALL_FIELDS, null, null, null, null, null);

    return buildContactDataListFromCursor(cursor);
  }

  /**
   * Returns the contact that matches the given id.
   *
   * @param rowId row id of the contact to retrieve.
   * @return the matching contact, or null if there is no single match.
   */
  public Contact getContactWithId(long rowId) {
    SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
    queryBuilder.setTables(DATABASE_TABLE);
    // rowId is a long, so concatenating it into the clause adds only digits and an optional minus
    // sign.
    queryBuilder.appendWhere(ContactFields.ROW_ID + "=" + rowId);
    Cursor cursor = queryBuilder.query(mDb, ContactFields.ALL_FIELDS, null, null, null, null, null);
    List<Contact> contactData = buildContactDataListFromCursor(cursor);

    // ROW_ID is the primary key, so the result has zero or one element. Zero gives null.
    if (contactData.size() == 1) {
      return contactData.get(0);
    } else {
      return null;
    }
  }
  
  /**
   * Provides access to the database. Use in conjunction with transactional methods.
   */
  public SQLiteDatabase getDatabase() {
    return mDb;
  }
  
  /**
   * Puts the database in transactional mode. Used when inserting large numbers of records to
   * improve performance.
   */
  public void beginTransaction() {
    mDb.beginTransaction();
  }
  
  /**
   * Marks the current transaction as successful.
   */
  public void setTransactionSuccessful() {
    mDb.setTransactionSuccessful();
  }
  
  /**
   * Completes the current transaction.
   */
  public void endTransaction() {
    mDb.endTransaction();
  }
  
  /**
   * Inserts contacts transactionally.
   */
  public void insertTransactionally(Contact[] contacts) {
    // If any insert throws, setTransactionSuccessful is skipped and endTransaction rolls back
    // every row of this batch.
    try {
      beginTransaction();
      
      for (Contact contact : contacts) {
        createContact(contact);
      }
      
      setTransactionSuccessful();
    } finally {
      endTransaction();
    }
  }

  /**
   * Joins with PHONE_NUMBER_SEPARATOR, so {"555-1234", "555-9876"} becomes "555-1234SEP555-9876".
   * Null stays null, so a missing array and an empty one are stored differently. A number that
   * itself contains the separator comes back split into extra entries.
   */
  private String serializePhones(String[] phoneArray) {
    return phoneArray == null ? null : TextUtils.join(PHONE_NUMBER_SEPARATOR, phoneArray);
  }

  private String[] deserializePhones(String encodedPhones) {
    // TextUtils.split treats the separator as a regular expression and returns an empty array for
    // an empty string. An empty array, or one holding a single empty string, therefore reads back
    // as empty.
    return encodedPhones == null ? null : TextUtils.split(encodedPhones, PHONE_NUMBER_SEPARATOR);
  }

  /**
   * Helper function for constructing Contact objects out of cursor.
   */
  private List<Contact> buildContactDataListFromCursor(Cursor cursor) {
    // Indexes are resolved once by name before the loop. A column missing from the cursor throws
    // IllegalArgumentException here.
    int fullNameCol = cursor.getColumnIndexOrThrow(ContactFields.FULLNAME);
    int firstNameCol = cursor.getColumnIndexOrThrow(ContactFields.FIRSTNAME);
    int lastNameCol = cursor.getColumnIndexOrThrow(ContactFields.LASTNAME);
    int userNameCol = cursor.getColumnIndexOrThrow(ContactFields.USERNAME);
    int titleCol = cursor.getColumnIndexOrThrow(ContactFields.TITLE);
    int officeLocCol = cursor.getColumnIndexOrThrow(ContactFields.OFFICE_LOC);
    int officeDeskCol = cursor.getColumnIndexOrThrow(ContactFields.OFFICE_DESK);
    int officePhonesCol = cursor.getColumnIndexOrThrow(ContactFields.PHONES_OFFICE);
    int cellPhonesCol = cursor.getColumnIndexOrThrow(ContactFields.PHONES_CELL);
    int homePhonesCol = cursor.getColumnIndexOrThrow(ContactFields.PHONES_HOME);
    int googleVoicePhonesCol = cursor.getColumnIndexOrThrow(ContactFields.PHONES_GOOGLEVOICE);
    int pagerPhonesCol = cursor.getColumnIndexOrThrow(ContactFields.PHONES_PAGER);
    int otherPhonesCol = cursor.getColumnIndexOrThrow(ContactFields.PHONES_OTHER);
    int bridgePhonesCol = cursor.getColumnIndexOrThrow(ContactFields.PHONES_BRIDGE);
    int photoUrlCol = cursor.getColumnIndexOrThrow(ContactFields.PHOTO_URL);
    int nicknameCol = cursor.getColumnIndexOrThrow(ContactFields.NICKNAME);
    int birthdayCol = cursor.getColumnIndexOrThrow(ContactFields.BIRTHDAY);
    int postalAddressCol = cursor.getColumnIndexOrThrow(ContactFields.POSTAL_ADDRESS);
    int managerCol = cursor.getColumnIndexOrThrow(ContactFields.MANAGER);
    int assistantCol = cursor.getColumnIndexOrThrow(ContactFields.ASSISTANT);
    int idCol = cursor.getColumnIndexOrThrow(ContactFields.ROW_ID);

    List<Contact> result = new ArrayList<Contact>();

    // moveToFirst is false for an empty result, which gives an empty list rather than null.
    if (cursor.moveToFirst()) {
      do {
        Contact contact =
            new Contact()
                .setFullName(cursor.getString(fullNameCol))
                .setFirstName(cursor.getString(firstNameCol))
                .setLastName(cursor.getString(lastNameCol))
                .setUserName(cursor.getString(userNameCol))
                .setTitle(cursor.getString(titleCol))
                .setOfficeLoc(cursor.getString(officeLocCol))
                .setOfficeDesk(cursor.getString(officeDeskCol))
                .setPhonesOffice(deserializePhones(cursor.getString(officePhonesCol)))
                .setPhonesCell(deserializePhones(cursor.getString(cellPhonesCol)))
                .setPhonesHome(deserializePhones(cursor.getString(homePhonesCol)))
                .setPhonesGooglevoice(deserializePhones(cursor.getString(googleVoicePhonesCol)))
                .setPhonesPager(deserializePhones(cursor.getString(pagerPhonesCol)))
                .setPhonesOther(deserializePhones(cursor.getString(otherPhonesCol)))
                .setPhonesBridge(deserializePhones(cursor.getString(bridgePhonesCol)))
                .setPhotoUrl(cursor.getString(photoUrlCol))
                .setNickname(cursor.getString(nicknameCol))
                .setBirthday(cursor.getString(birthdayCol))
                .setPostalAddress(cursor.getString(postalAddressCol))
                .setManager(cursor.getString(managerCol))
                .setAssistant(cursor.getString(assistantCol))
                .setRowId(cursor.getInt(idCol));
        result.add(contact);
      } while (cursor.moveToNext());
    }
    // Close the cursor.
    cursor.close();
    return result;
  }
}
