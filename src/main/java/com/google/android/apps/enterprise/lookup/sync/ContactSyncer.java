/*
 * Writes one directory contact into the phone's contacts store as a single batch. It first ensures
 * the account and group exist. It then finds an existing raw contact whose sync1 column holds the
 * contact's username and collects the IDs of that contact's data rows. For each field it emits an
 * update when a row already exists and an insert otherwise. mExistingContactId is set at the start
 * of addToPhone and read by newInsertOrUpdate, so builders are only valid after the lookup, and
 * one instance should not run addToPhone concurrently.
 */
package com.google.android.apps.enterprise.lookup.sync;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.google.android.apps.enterprise.lookup.DebugLog;
import com.google.android.apps.enterprise.lookup.R;
import com.google.android.apps.enterprise.lookup.model.Contact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * This class takes in various types of information and formats into a database operation for
 * inserting local contacts into the phone's contact database
 */
public class ContactSyncer {

  private static final int NOT_FOUND = -1;
  /**
   * Raw-contact column that stores the username, used as the key to recognise a contact written on
   * an earlier run.
   */
  private static final String WHOM_ID_FIELD = "sync1";
  /**
   * Holds either NOT_FOUND, meaning the raw contact is inserted by operation 0 of the batch, or
   * the ID of the raw contact being updated.
   */
  private int mExistingContactId;

  private final Context mContext;
  private final String mHostedDomainAccountName;
  private final ContactSyncInitializer mContactSyncInitializer;
  private final ContentResolver mContentResolver;

  public ContactSyncer(Context context, String hostedDomainAccountName,
      ContactSyncInitializer contactSyncInitializer, ContentResolver contentResolver) {
    mContext = context;
    mHostedDomainAccountName = hostedDomainAccountName;
    mContactSyncInitializer = contactSyncInitializer;
    mContentResolver = contentResolver;
  }

  public String addToPhone(Contact contact) throws RemoteException, OperationApplicationException {

    // Initializing the phone could mean checking for some contact group id and an account
    mContactSyncInitializer.addWhomAccountIfNotOnPhone();
    String whomContactGroupId = mContactSyncInitializer.addWhomContactsGroupIfNotOnPhone();

    if (whomContactGroupId == null) {
      throw new RuntimeException("'Google Apps Lookup Contacts' group not found. Not adding contact.");
    }
    // Check to see if an entry for a contact matching this one exists
    String userName = contact.getUserName();
    // This must be assigned before any newInsertOrUpdate call, because that method picks back
    // reference or fixed ID from this field.
    mExistingContactId = getExistingContactId(userName);

    // Simple rows are keyed by MIME type with one ID each. Phone rows are grouped by type and
    // label into queues, so several numbers of one type can each reuse a distinct row.
    Map<String, Long> existingSimpleData = new HashMap<String, Long>();
    Map<TypeAndLabel, LinkedList<Long>> existingPhoneData =
        new HashMap<TypeAndLabel, LinkedList<Long>>();

    if (mExistingContactId != NOT_FOUND) {
      // Compile a list of data IDs that already exist. If they do exist, then we need to update, rather
      // than insert, to avoid duplication
      fillExistingDataIdMaps(existingSimpleData, existingPhoneData);
    }

    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

    // The raw-contact insert must stay the first operation, because every data operation
    // references index 0 for its raw contact ID.
    if (mExistingContactId == NOT_FOUND) {
      // Create the raw contact and add it to the contact group
      ops.add(
          ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
              .withValue(RawContacts.ACCOUNT_TYPE, "com.google.appslookup")
              .withValue(RawContacts.ACCOUNT_NAME, mHostedDomainAccountName)
              .withValue(WHOM_ID_FIELD, userName)
              .build());

      // Group membership is only written for new contacts. An existing contact keeps whatever
      // membership it already has.
      ops.add(
          newInsert().withValue(ContactsContract.Data.MIMETYPE,
              GroupMembership.CONTENT_ITEM_TYPE)
              .withValue(GroupMembership.GROUP_ROW_ID, whomContactGroupId)
              .build());

    }

    // get returns null when the contact has no row of this MIME type, which turns the operation
    // into an insert.
    ops.add(newInsertOrUpdate(existingSimpleData.get(StructuredName.CONTENT_ITEM_TYPE))
        .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
        .withValue(StructuredName.DISPLAY_NAME, contact.getFullName())
        .build());

    ops.add(newInsertOrUpdate(existingSimpleData.get(Email.CONTENT_ITEM_TYPE))
        .withValue(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
        .withValue(Email.DATA, userName)
        .build());

    ops.add(newInsertOrUpdate(existingSimpleData.get(Organization.CONTENT_ITEM_TYPE))
        .withValue(ContactsContract.Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE)
        .withValue(Organization.TITLE, contact.getTitle())
        .build());

    // Only these six types are synced; BRIDGE is never filled, so existing bridge rows stay as
    // they are. HashMap iteration order is unspecified, so phone operations are not appended in
    // this order.
    Map<TypeAndLabel, String[]> phones = new HashMap<TypeAndLabel, String[]>();
    phones.put(TypeAndLabel.MOBILE, contact.getPhonesCell());
    phones.put(TypeAndLabel.HOME, contact.getPhonesHome());
    phones.put(TypeAndLabel.WORK, contact.getPhonesOffice());
    phones.put(TypeAndLabel.PAGER, contact.getPhonesPager());
    phones.put(TypeAndLabel.OTHER, contact.getPhonesOther());
    phones.put(TypeAndLabel.GOOGLEVOICE, contact.getPhonesGooglevoice());

    // Now we add each of the contacts phone numbers
    for (TypeAndLabel typeAndLabel : phones.keySet()) {
      String[] numbers = phones.get(typeAndLabel);

      // A null array skips the type entirely, and existing rows of that type remain untouched.
      if (numbers != null) {

        // Each number takes the next existing row of its type, and is inserted once none is left.
        LinkedList<Long> existingIds = existingPhoneData.get(typeAndLabel);
        for (String number : numbers) {
          Builder builder =
              newInsertOrUpdate(existingIds == null ? null : existingIds.poll());
          builder.withValue(
              ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
          builder.withValue(Phone.TYPE, typeAndLabel.mType);
          // Custom types carry their label as the resource text. TypeAndLabel.of compares against
          // that same text when rows are read back.
          if (typeAndLabel.mLabelResId != null) {
            builder.withValue(Phone.LABEL, mContext.getString(typeAndLabel.mLabelResId));
          }

          builder.withValue(Phone.NUMBER, number);
          ops.add(builder.build());
        }

      }
    }

    // All operations are applied in one batch, so the back reference to operation 0 resolves
    // within it.
    mContentResolver.applyBatch(ContactsContract.AUTHORITY, ops);

    return (mExistingContactId == NOT_FOUND) ? mContext.getString(R.string.added_contact_message)
        : mContext.getString(R.string.updated_contact_message);
  }

  /**
   * Matches a raw contact by account name, account type and the username stored in sync1. The
   * argument order must follow these placeholders.
   */
  private interface UserIdQuery {
    String SELECTION = RawContacts.ACCOUNT_NAME + "=? AND "
        + RawContacts.ACCOUNT_TYPE + "=? AND "
        + WHOM_ID_FIELD + " =?";
    String[] PROJECTION = new String[] {
        RawContacts._ID
    };

    int ID_INDEX = 0;
  }

  /**
   * @return the rawContactId if the user's account exists. NOT_FOUND if the account has not yet
   *         been added
   */
  private int getExistingContactId(String userName) {
    String[] selectionArgs = {mHostedDomainAccountName, "com.google.appslookup", userName};

    Cursor existingContact = null;
    try {
      existingContact =
          mContentResolver.query(RawContacts.CONTENT_URI, UserIdQuery.PROJECTION,
              UserIdQuery.SELECTION, selectionArgs, null);

      if (existingContact != null && existingContact.moveToFirst()) {
        DebugLog.log(this, "Updating existing RawContact");
        // If several raw contacts match, the first row the provider returns is used.
        return existingContact.getInt(UserIdQuery.ID_INDEX);
      }
      DebugLog.log(this, "Adding new RawContact and updating other ops with back references");
    } finally {
      if (existingContact != null) {
        existingContact.close();
      }
    }
    return NOT_FOUND;
  }
  /**
   * Phone.TYPE and Phone.LABEL are generic data columns, so for non-phone rows they hold unrelated
   * values. They are only read when the MIME type is phone. DATA2_INDEX and DATA3_INDEX name the
   * same positions as the phone indices.
   */
  private interface DataQuery {
    String[] PROJECTION = new String[] {
        Data._ID,
        Data.MIMETYPE,
        Phone.TYPE,
        Phone.LABEL,
    };

    int ID_INDEX = 0;
    int MIMETYPE_INDEX = 1;
    int PHONE_TYPE_INDEX = 2;
    int PHONE_LABEL_INDEX = 3;

    String SELECTION = Data.RAW_CONTACT_ID + "=?";
    int DATA2_INDEX = 2;
    int DATA3_INDEX = 3;
  }

  /**
   * Fills both maps from every data row of mExistingContactId. If the cursor is null the maps stay
   * empty, and every field is then inserted.
   */
  private void fillExistingDataIdMaps(
      Map<String, Long> existingSimpleData,
      Map<TypeAndLabel, LinkedList<Long>> existingPhoneData) {
    Cursor dataCursor = null;
    try {
      dataCursor = mContentResolver.query(Data.CONTENT_URI, DataQuery.PROJECTION, DataQuery.SELECTION,

      new String[] {String.valueOf(mExistingContactId)}, null);

      if (dataCursor == null) {
        return;
      }

      while (dataCursor.moveToNext()) {
        String mimeType = dataCursor.getString(DataQuery.MIMETYPE_INDEX);
        long dataId = dataCursor.getLong(DataQuery.ID_INDEX);
        if (mimeType.equals(Phone.CONTENT_ITEM_TYPE)) {
          int phoneType = dataCursor.getInt(DataQuery.PHONE_TYPE_INDEX);
          String phoneLabel = dataCursor.getString(DataQuery.PHONE_LABEL_INDEX);
          // When no constant matches, of returns null and the row is queued under a null key. The
          // phone loop never looks that key up, so such rows are not reused.
          TypeAndLabel typeAndLabel = TypeAndLabel.of(phoneType, phoneLabel, mContext);
          if (!existingPhoneData.containsKey(typeAndLabel)) {
            existingPhoneData.put(typeAndLabel, new LinkedList<Long>());
          }
          existingPhoneData.get(typeAndLabel).add(dataId);
        } else {
          // If several rows share a MIME type, the last one read wins and earlier ones are not
          // updated.
          existingSimpleData.put(mimeType, dataId);
        }
      }
    } finally {
      if (dataCursor != null) {
        dataCursor.close();
      }
    }
  }

  private Builder newInsert() {
    return newInsertOrUpdate(null);
  }

  /**
   * A non-null id gives an update on that data row's URI, a null id an insert. Either way the raw
   * contact ID is set, as a back reference to operation 0 for a new contact or as the stored ID
   * otherwise.
   */
  private Builder newInsertOrUpdate(Long id) {
    Uri dataUri = Data.CONTENT_URI;
    Builder builder =
        (id != null) ? ContentProviderOperation.newUpdate(ContentUris.withAppendedId(dataUri, id))
            : ContentProviderOperation.newInsert(dataUri);
    if (mExistingContactId == NOT_FOUND) {
      // The raw contact is inserted by the first operation of the batch
      builder.withValueBackReference(Data.RAW_CONTACT_ID, 0);
    } else {
      builder.withValue(Data.RAW_CONTACT_ID, mExistingContactId);
    }
    return builder;
  }

  /**
   * Pairs a phone type constant with an optional label resource. The two custom types share
   * TYPE_CUSTOM and differ only by label text.
   */
  private enum TypeAndLabel {
    MOBILE(Phone.TYPE_MOBILE, null),
    HOME(Phone.TYPE_HOME, null),
    WORK(Phone.TYPE_WORK, null),
    PAGER(Phone.TYPE_WORK_PAGER, null),
    OTHER(Phone.TYPE_OTHER, null),
    BRIDGE(Phone.TYPE_CUSTOM, R.string.bridge),
    GOOGLEVOICE(Phone.TYPE_CUSTOM, R.string.googlevoice);

    public final int mType;
    public final Integer mLabelResId;

    private TypeAndLabel(int type, Integer labelResId) {
      this.mType = type;
      this.mLabelResId = labelResId;
    }

    /**
     * Returns the first constant whose type matches and whose label matches. Both labels must be
     * null, or the given label must equal the resolved resource string. Example: TYPE_CUSTOM with
     * the googlevoice text skips BRIDGE and returns GOOGLEVOICE. Null means no constant matched.
     */
    public static TypeAndLabel of(int type, String label,
        Context context) {
      for (TypeAndLabel typeAndLabel : TypeAndLabel.values()) {
        if ((type == typeAndLabel.mType)
            && ((label == null && typeAndLabel.mLabelResId == null)
                || (label != null && label.equals(context.getString(typeAndLabel.mLabelResId))))) {
          return typeAndLabel;
        }
      }
      return null;
    }

  }
}
