/*
 * Builds, once and on demand, the list of ContactDetail rows for one contact and serves their
 * pre-inflated views to the details ListView. Rows come in a fixed order: the phone kinds, the
 * email username, the postal address, the manager and assistant, the conference bridges, the
 * office location, the birthday and the nickname. Null fields add no row. Dial, SMS, email, IM and
 * map actions are offered only when some app on the device handles the matching intent. Manager
 * and assistant rows also go into a fetchable list, which the activity uses to switch their icons
 * during contact fetches.
 */
package com.google.android.apps.enterprise.lookup;

import android.content.Intent;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.google.android.apps.enterprise.lookup.CommIntentFactory.CommType;
import com.google.android.apps.enterprise.lookup.model.Contact;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ContactDetailsAdapter extends BaseAdapter {

  /**
   * "y-M-d" parses dated values such as "1980-5-17". "--M-d" parses year-less values such as
   * "--05-17", for which SimpleDateFormat leaves the year at its 1970 default.
   */
  private static final SimpleDateFormat DATE_FORMAT_WITH_YEAR =
      new SimpleDateFormat("y-M-d");
  private static final SimpleDateFormat DATE_FORMAT_WITHOUT_YEAR =
      new SimpleDateFormat("--M-d");

  private final ContactDetailsActivity mActivity;
  private final LayoutInflater mInflater;

  /**
   * Stays null until inflateDetailViews first runs; null means the rows are not built yet.
   */
  private List<ContactDetail> mContactDetails;
  private final Contact mContact;
  /**
   * Created in the constructor so that the reference returned by getFetchableContacts stays valid
   * before and after the rows are built.
   */
  private final List<ContactDetail> mFetchableContacts;

  private final IntentChecker mIntentChecker;

  public ContactDetailsAdapter(
      ContactDetailsActivity activity, LayoutInflater inflater, Contact contact,
      IntentChecker intentChecker) {
    this.mActivity = activity;
    this.mInflater = inflater;
    this.mContact = contact;
    this.mIntentChecker = intentChecker;
    this.mFetchableContacts = new ArrayList<ContactDetail>();
  }

  /**
   * Each accessor builds the rows first, so whichever one the ListView calls first does the
   * one-time work.
   */
  public int getCount() {
    inflateDetailViews();
    return mContactDetails.size();
  }

  public Object getItem(int position) {
    inflateDetailViews();
    return mContactDetails.get(position);
  }

  public long getItemId(int position) {
    return position;
  }

  /**
   * convertView is ignored. Every row keeps its own inflated view, which lets the activity later
   * find a row's views by its value.
   */
  public View getView(int position, View convertView, ViewGroup parent) {
    inflateDetailViews();
    return mContactDetails.get(position).getContainerView();
  }

  /** Returns the list of ContactDetails that represent fetchable contacts. */
  public List<ContactDetail> getFetchableContacts() {
    return mFetchableContacts;
  }

  private void inflateDetailViews() {
    if (mContactDetails == null) {
      mContactDetails = new ArrayList<ContactDetail>();

      // Each office number gets its own row, with dialling as the main action and SMS as the
      // second, each only if available. The other phone kinds below follow the same pattern.
      if (mContact.getPhonesOffice() != null) {
        for (String phone : mContact.getPhonesOffice()) {
          ContactDetail phonesOffice =
              new ContactDetail(
                  mActivity, mInflater, mActivity.getString(R.string.call_office),
                  phone, ifAvailable(CommType.DIAL), ifAvailable(CommType.SMS))
                  .inflate();
          mContactDetails.add(phonesOffice);
        }
      }

      if (mContact.getPhonesGooglevoice() != null) {
        for (String phone : mContact.getPhonesGooglevoice()) {
          ContactDetail phonesGooglevoice =
              new ContactDetail(
                  mActivity, mInflater, mActivity.getString(R.string.call_googlevoice),
                  phone, ifAvailable(CommType.DIAL), ifAvailable(CommType.SMS))
                  .inflate();
          mContactDetails.add(phonesGooglevoice);
        }
      }

      if (mContact.getPhonesCell() != null) {
        for (String phone : mContact.getPhonesCell()) {
          ContactDetail phonesCell =
              new ContactDetail(
                  mActivity, mInflater, mActivity.getString(R.string.call_mobile), phone,
                  ifAvailable(CommType.DIAL), ifAvailable(CommType.SMS))
                  .inflate();
          mContactDetails.add(phonesCell);
        }
      }

      if (mContact.getPhonesHome() != null) {
        for (String phone : mContact.getPhonesHome()) {
          ContactDetail phonesHome =
              new ContactDetail(
                  mActivity, mInflater, mActivity.getString(R.string.call_home), phone,
                  ifAvailable(CommType.DIAL), ifAvailable(CommType.SMS))
                  .inflate();
          mContactDetails.add(phonesHome);
        }
      }

      if (mContact.getPhonesPager() != null) {
        for (String phone : mContact.getPhonesPager()) {
          ContactDetail phonesPager =
              new ContactDetail(
                  mActivity, mInflater, mActivity.getString(R.string.call_pager), phone,
                  ifAvailable(CommType.DIAL), ifAvailable(CommType.SMS))
                  .inflate();
          mContactDetails.add(phonesPager);
        }
      }

      if (mContact.getPhonesOther() != null) {
        for (String phone : mContact.getPhonesOther()) {
          ContactDetail phonesOther =
              new ContactDetail(
                  mActivity, mInflater, mActivity.getString(R.string.call_other), phone,
                  ifAvailable(CommType.DIAL), ifAvailable(CommType.SMS))
                  .inflate();
          mContactDetails.add(phonesOther);
        }
      }

      // The username is shown under the email label, with email and IM as its actions.
      if (mContact.getUserName() != null) {
        ContactDetail userName =
            new ContactDetail(
                mActivity, mInflater, mActivity.getString(R.string.email), mContact.getUserName(),
                ifAvailable(CommType.EMAIL), ifAvailable(CommType.IM))
                .inflate();
        mContactDetails.add(userName);
      }

      if (mContact.getPostalAddress() != null) {
        ContactDetail postalAddress =
            new ContactDetail(
                mActivity, mInflater, mActivity.getString(R.string.postal_address),
                mContact.getPostalAddress(), ifAvailable(CommType.MAP), null).inflate();
        mContactDetails.add(postalAddress);
      }

      // WHOM_VIEW is used without an availability check, and the row is also recorded as fetchable
      // so the activity can show its loading and error icons.
      if (mContact.getManager() != null) {
        ContactDetail manager =
            new ContactDetail(
                mActivity, mInflater, mActivity.getString(R.string.manager), mContact.getManager(),
                CommType.WHOM_VIEW, null).inflate();
        mContactDetails.add(manager);
        mFetchableContacts.add(manager);
      }

      if (mContact.getAssistant() != null) {
        ContactDetail assistant =
            new ContactDetail(
                mActivity, mInflater, mActivity.getString(R.string.assistant),
                mContact.getAssistant(), CommType.WHOM_VIEW, null).inflate();
        mContactDetails.add(assistant);
        mFetchableContacts.add(assistant);
      }

      // Bridge numbers are shown with no click actions.
      if (mContact.getPhonesBridge() != null) {
        for (String phone : mContact.getPhonesBridge()) {
          ContactDetail conferenceBridge =
              new ContactDetail(
                  mActivity, mInflater, mActivity.getString(R.string.conference_bridge),
                  phone, null, null).inflate();
          mContactDetails.add(conferenceBridge);
        }
      }

      if (mContact.getOfficeLoc() != null) {
        String location = mContact.getOfficeLoc();
        // The desk is appended after a space, so an office "B1" with desk "2A" shows as "B1 2A".
        if (mContact.getOfficeDesk() != null) {
          location += " " + mContact.getOfficeDesk();
        }
        ContactDetail officeLoc =
            new ContactDetail(
                mActivity, mInflater, mActivity.getString(R.string.office_location),
                location, null, null).inflate();
        mContactDetails.add(officeLoc);
      }

      if (mContact.getBirthday() != null) {
        ContactDetail birthday =
            new ContactDetail(
                mActivity, mInflater, mActivity.getString(R.string.birthday),
                reformatBirthday(mContact.getBirthday()), null, null).inflate();
        mContactDetails.add(birthday);
      }

      if (mContact.getNickname() != null) {
        ContactDetail nickname =
            new ContactDetail(
                mActivity, mInflater, mActivity.getString(R.string.nickname),
                mContact.getNickname(), null, null).inflate();
        mContactDetails.add(nickname);
      }
    }
  }

  /**
   * Both the parser and the display flags are chosen by the "--" prefix. "--05-17" parses with the
   * year-less pattern and is shown with FORMAT_NO_YEAR, hiding the 1970 default. "1980-5-17" is
   * shown in the locale's full date form.
   */
  private String reformatBirthday(String unformattedBirthday) {
    try {
      long date =
          unformattedBirthday.startsWith("--") ?
          DATE_FORMAT_WITHOUT_YEAR.parse(unformattedBirthday).getTime() :
          DATE_FORMAT_WITH_YEAR.parse(unformattedBirthday).getTime();
      int flags = unformattedBirthday.startsWith("--")
          ? DateUtils.FORMAT_NO_YEAR
          : 0;
      return DateUtils.formatDateTime(mActivity, date, flags);
    } catch (ParseException e) {
      // Unparseable birthdays are shown as they came.
      return unformattedBirthday;
    }
  }

  /**
   * Builds an intent with an empty target only to ask the PackageManager whether any app handles
   * this kind of action. Returning null leaves the row without that action.
   */
  private CommType ifAvailable(CommType commType) {
    Intent intent = CommIntentFactory.getIntent("", commType);
    return mIntentChecker.isIntentAvailable(mActivity
        .getPackageManager(), intent) ? commType : null;
  }
}
