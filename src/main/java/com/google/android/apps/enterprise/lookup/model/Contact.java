/*
 * A value holder for one directory person: thirteen strings, seven phone-number arrays and an int
 * row id, each with a getter and a setter that chains. writeToParcel writes the fields in a fixed
 * order, and CREATOR rebuilds a contact through the private Parcel constructor, which reads them
 * back in the same order. The parcel carries no field names, so the two lists must always change
 * together. No method validates, trims or derives a value: full name, birthday, manager and
 * assistant are kept exactly as set.
 */
package com.google.android.apps.enterprise.lookup.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A person from the directory. Setters return this Contact so they can be chained. It travels in
 * intent extras as a Parcelable, and every field survives the parcel; phone arrays that are null
 * stay null.
 */
public class Contact implements Parcelable {

  /** Rebuilds a Contact from a parcel written by {@link #writeToParcel}. */
  public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
    @Override
    public Contact createFromParcel(Parcel in) {
      // The private constructor is the only place that reads a parcel, so it fixes the read order.
      return new Contact(in);
    }

    @Override
    public Contact[] newArray(int size) {
      // Returns an array of nulls of the requested size, which the platform fills when it reads a
      // Contact[] extra.
      return new Contact[size];
    }
  };

  /**
   * Held as set; the full name is never built from the first and last name.
   */
  private String mFullName;
  private String mFirstName;
  private String mLastName;
  private String mUserName;
  private String mTitle;
  private String mOfficeLoc;
  private String mOfficeDesk;
  private String mPhotoUrl;
  private String mNickname;
  /**
   * Kept as plain text; this class never parses or formats the date.
   */
  private String mBirthday;
  private String mPostalAddress;
  /**
   * Manager and assistant are names held as text, not linked Contact objects.
   */
  private String mManager;
  private String mAssistant;
  /**
   * Each phone type can hold any number of numbers; null means the type is unset, while an empty
   * array is set but holds no numbers, and both come through a parcel unchanged.
   */
  private String[] mPhonesOffice;
  private String[] mPhonesCell;
  private String[] mPhonesHome;
  private String[] mPhonesGooglevoice;
  private String[] mPhonesPager;
  private String[] mPhonesOther;
  private String[] mPhonesBridge;
  /**
   * A primitive, so it is 0 until set and is parceled with writeInt rather than as a string.
   */
  private int mRowId;

  /** Creates a contact with every field unset. */
  public Contact() {
  }

  /**
   * Reads thirteen strings, then seven arrays, then the int, matching writeToParcel line for line;
   * swapping two reads here but not there would silently move values between fields.
   */
  private Contact(Parcel in) {
    mFullName = in.readString();
    mFirstName = in.readString();
    mLastName = in.readString();
    mUserName = in.readString();
    mTitle = in.readString();
    mOfficeLoc = in.readString();
    mOfficeDesk = in.readString();
    mPhotoUrl = in.readString();
    mNickname = in.readString();
    mBirthday = in.readString();
    mPostalAddress = in.readString();
    mManager = in.readString();
    mAssistant = in.readString();
    // createStringArray returns null for an array written as null and an empty array for one
    // written empty, so the two cases stay distinct.
    mPhonesOffice = in.createStringArray();
    mPhonesCell = in.createStringArray();
    mPhonesHome = in.createStringArray();
    mPhonesGooglevoice = in.createStringArray();
    mPhonesPager = in.createStringArray();
    mPhonesOther = in.createStringArray();
    mPhonesBridge = in.createStringArray();
    mRowId = in.readInt();
  }

  @Override
  public int describeContents() {
    // 0 reports that the parcel holds no file descriptors.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The order of these writes is the wire format the private constructor reads.
    dest.writeString(mFullName);
    dest.writeString(mFirstName);
    dest.writeString(mLastName);
    dest.writeString(mUserName);
    dest.writeString(mTitle);
    dest.writeString(mOfficeLoc);
    dest.writeString(mOfficeDesk);
    dest.writeString(mPhotoUrl);
    dest.writeString(mNickname);
    dest.writeString(mBirthday);
    dest.writeString(mPostalAddress);
    dest.writeString(mManager);
    dest.writeString(mAssistant);
    // Each array is written with its length first, so arrays of any size, or null, can be read
    // back.
    dest.writeStringArray(mPhonesOffice);
    dest.writeStringArray(mPhonesCell);
    dest.writeStringArray(mPhonesHome);
    dest.writeStringArray(mPhonesGooglevoice);
    dest.writeStringArray(mPhonesPager);
    dest.writeStringArray(mPhonesOther);
    dest.writeStringArray(mPhonesBridge);
    // Written last, so it must also be read last.
    dest.writeInt(mRowId);
  }

  /** @return the fullName, or null when unset */
  public String getFullName() {
    return mFullName;
  }

  /** Sets the fullName and returns this contact. */
  public Contact setFullName(String fullName) {
    // Takes any value, null included; null makes the field unset again.
    mFullName = fullName;
    return this;
  }

  /** @return the firstName, or null when unset */
  public String getFirstName() {
    return mFirstName;
  }

  /** Sets the firstName and returns this contact. */
  public Contact setFirstName(String firstName) {
    mFirstName = firstName;
    return this;
  }

  /** @return the lastName, or null when unset */
  public String getLastName() {
    return mLastName;
  }

  /** Sets the lastName and returns this contact. */
  public Contact setLastName(String lastName) {
    mLastName = lastName;
    return this;
  }

  /** @return the userName, or null when unset */
  public String getUserName() {
    return mUserName;
  }

  /** Sets the userName and returns this contact. */
  public Contact setUserName(String userName) {
    mUserName = userName;
    return this;
  }

  /** @return the title, or null when unset */
  public String getTitle() {
    return mTitle;
  }

  /** Sets the title and returns this contact. */
  public Contact setTitle(String title) {
    mTitle = title;
    return this;
  }

  /** @return the officeLoc, or null when unset */
  public String getOfficeLoc() {
    return mOfficeLoc;
  }

  /** Sets the officeLoc and returns this contact. */
  public Contact setOfficeLoc(String officeLoc) {
    mOfficeLoc = officeLoc;
    return this;
  }

  /** @return the officeDesk, or null when unset */
  public String getOfficeDesk() {
    return mOfficeDesk;
  }

  /** Sets the officeDesk and returns this contact. */
  public Contact setOfficeDesk(String officeDesk) {
    mOfficeDesk = officeDesk;
    return this;
  }

  /** @return the photoUrl, or null when unset */
  public String getPhotoUrl() {
    return mPhotoUrl;
  }

  /** Sets the photoUrl and returns this contact. */
  public Contact setPhotoUrl(String photoUrl) {
    mPhotoUrl = photoUrl;
    return this;
  }

  /** @return the nickname, or null when unset */
  public String getNickname() {
    return mNickname;
  }

  /** Sets the nickname and returns this contact. */
  public Contact setNickname(String nickname) {
    mNickname = nickname;
    return this;
  }

  /** @return the birthday, or null when unset */
  public String getBirthday() {
    return mBirthday;
  }

  /** Sets the birthday and returns this contact. */
  public Contact setBirthday(String birthday) {
    mBirthday = birthday;
    return this;
  }

  /** @return the postalAddress, or null when unset */
  public String getPostalAddress() {
    return mPostalAddress;
  }

  /** Sets the postalAddress and returns this contact. */
  public Contact setPostalAddress(String postalAddress) {
    mPostalAddress = postalAddress;
    return this;
  }

  /** @return the manager, or null when unset */
  public String getManager() {
    return mManager;
  }

  /** Sets the manager and returns this contact. */
  public Contact setManager(String manager) {
    mManager = manager;
    return this;
  }

  /** @return the assistant, or null when unset */
  public String getAssistant() {
    return mAssistant;
  }

  /** Sets the assistant and returns this contact. */
  public Contact setAssistant(String assistant) {
    mAssistant = assistant;
    return this;
  }

  /** @return the phonesOffice, or null when unset */
  public String[] getPhonesOffice() {
    // Returns the stored array itself, so writing into it changes this contact.
    return mPhonesOffice;
  }

  /** Sets the phonesOffice and returns this contact. */
  public Contact setPhonesOffice(String[] phonesOffice) {
    // Keeps the caller's array without copying, so later changes to that array show in this
    // contact.
    mPhonesOffice = phonesOffice;
    return this;
  }

  /** @return the phonesCell, or null when unset */
  public String[] getPhonesCell() {
    return mPhonesCell;
  }

  /** Sets the phonesCell and returns this contact. */
  public Contact setPhonesCell(String[] phonesCell) {
    mPhonesCell = phonesCell;
    return this;
  }

  /** @return the phonesHome, or null when unset */
  public String[] getPhonesHome() {
    return mPhonesHome;
  }

  /** Sets the phonesHome and returns this contact. */
  public Contact setPhonesHome(String[] phonesHome) {
    mPhonesHome = phonesHome;
    return this;
  }

  /** @return the phonesGooglevoice, or null when unset */
  public String[] getPhonesGooglevoice() {
    return mPhonesGooglevoice;
  }

  /** Sets the phonesGooglevoice and returns this contact. */
  public Contact setPhonesGooglevoice(String[] phonesGooglevoice) {
    mPhonesGooglevoice = phonesGooglevoice;
    return this;
  }

  /** @return the phonesPager, or null when unset */
  public String[] getPhonesPager() {
    return mPhonesPager;
  }

  /** Sets the phonesPager and returns this contact. */
  public Contact setPhonesPager(String[] phonesPager) {
    mPhonesPager = phonesPager;
    return this;
  }

  /** @return the phonesOther, or null when unset */
  public String[] getPhonesOther() {
    return mPhonesOther;
  }

  /** Sets the phonesOther and returns this contact. */
  public Contact setPhonesOther(String[] phonesOther) {
    mPhonesOther = phonesOther;
    return this;
  }

  /** @return the phonesBridge, or null when unset */
  public String[] getPhonesBridge() {
    return mPhonesBridge;
  }

  /** Sets the phonesBridge and returns this contact. */
  public Contact setPhonesBridge(String[] phonesBridge) {
    mPhonesBridge = phonesBridge;
    return this;
  }

  /** @return the rowId, or 0 when unset */
  public int getRowId() {
    return mRowId;
  }

  /** Sets the rowId and returns this contact. */
  public Contact setRowId(int rowId) {
    // Any int is accepted; 0 is also the value of a contact that was never given a row id.
    mRowId = rowId;
    return this;
  }
}
