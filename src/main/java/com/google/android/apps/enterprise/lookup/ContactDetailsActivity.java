/*
 * Shows the details of one contact delivered in a search-results intent, and sends search intents,
 * or result sets that hold zero or several contacts, on to ContactListActivity.
 * ContactDetailsAdapter builds the detail rows. Its manager and assistant rows are kept in
 * mFetchableContactDetails, so that a later ACTION_VIEW intent naming one of those values can
 * start a background contact fetch and switch that row's icon to a spinner. The outcome comes back
 * through onNewIntent: a single hit is started as a new details screen, and a failure shows the
 * row's error icon. A photo fetch starts once a contact is shown and is cancelled in onDestroy.
 */
package com.google.android.apps.enterprise.lookup;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.enterprise.lookup.model.Contact;
import com.google.android.apps.enterprise.lookup.net.BackgroundTask;
import com.google.android.apps.enterprise.lookup.net.ContactFetcher;
import com.google.android.apps.enterprise.lookup.sync.ContactGroupHelper;
import com.google.android.apps.enterprise.lookup.sync.ContactSyncInitializer;
import com.google.android.apps.enterprise.lookup.sync.ContactSyncer;

import java.util.List;
import java.util.concurrent.Future;

/**
 * Activity for showing details of a contact person, or for fetching a
 * {@link Contact} for an external display name or email address if intent action
 * dictates so.
 */
public class ContactDetailsActivity extends WhomListActivity {
  public static final int PHOTO_ID = R.id.photo;
  public static final int RETRY_BUTTON_ID = R.id.retry_photo_button;
  public static final int PHOTO_PROGRESS_BAR_ID = R.id.photo_progress_bar;
  public static final int PHOTO_MISSING_ID = R.drawable.photo_missing;

  public static final int PRIMARY_ACTION_ICON_VIEW_ID = R.id.action_icon;
  public static final int SECONDARY_ACTION_ICON_VIEW_ID = R.id.secondary_action_icon;
  public static final int ACTION_PROGRESS_BAR_ID = R.id.action_progress_bar;
  public static final int ACTION_ERROR_ID = R.id.action_error;

  public static final int ICON_DRAWABLE_ID = R.drawable.icon;

  /** Contact being shown by this activity. */
  private Contact mContact;

  /** The future for the most recently started contact fetch, or null if none was started. */
  public Future<ContactFetcher.SearchResult> mContactFetcherFuture;

  /**
   * Future of the latest photo fetch. It stays null when no contact was shown, because fetchPhoto
   * only runs on that path.
   */
  public Future<Boolean> mPhotoFetcherFuture;

  /** Holds details that have click actions that need on-demand fetching. */
  private List<ContactDetail> mFetchableContactDetails;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.contact_details);

    Intent startIntent = getIntent();
    String action = startIntent.getAction();

    // This activity shows only one contact, so a plain search goes straight to the list activity.
    if (Intent.ACTION_SEARCH.equals(action)) {
      forwardToContactListAndFinish(startIntent);
    } else if (!ContactFetcher.ACTION_HANDLE_SEARCH_RESULTS.equals(action)) {
      // Any action other than search results leaves nothing to show, so the activity closes at
      // once.
      DebugLog.log(this, "Unexpected action in creation intent, exiting: " + action);
      finish();
    } else {
      Parcelable[] contacts = startIntent.getParcelableArrayExtra(ContactFetcher.EXTRA_CONTACTS);
      if (contacts == null || contacts.length != 1) {
        // No results or too many results; send the user to the contact-list activity.
        forwardToContactListAndFinish(startIntent);
      } else {
        // Normal case: one contact was found, show the details for that contact.
        mContact = (Contact) contacts[0];
        TextView fullNameView = (TextView) findViewById(R.id.fullname);
        TextView titleView = (TextView) findViewById(R.id.title);
        fullNameView.setText(mContact.getFullName());
        titleView.setText(mContact.getTitle());

        ContactDetailsAdapter adapter = new ContactDetailsAdapter(this,
            (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE), mContact,
            WhomApplication.getIntentChecker());
        setListAdapter(adapter);
        // getFetchableContacts hands back the adapter's own list object. The adapter fills it only
        // when it first builds its rows, so the list may still be empty here but is filled once
        // the ListView asks for its items.
        mFetchableContactDetails = adapter.getFetchableContacts();
        fetchPhoto();
      }
    }
  }

  /**
   * Cancelling a fetch in progress and putting back the normal icon on every fetchable row keeps a
   * stale spinner from showing when the user returns.
   */
  @Override
  protected void onStop() {
    cancelContactFetch();
    showNormalIconForAllFetchableContacts();
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    if (mPhotoFetcherFuture != null) {
      mPhotoFetcherFuture.cancel(true);
    }
    super.onDestroy();
  }

  /**
   * Initializes the menu when the menu key is pressed.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    getMenuInflater().inflate(R.menu.details_menu, menu);
    return true;
  }

  /**
   * Handles menu item clicks: "Add contact" copies the contact into the phone's contacts.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.menu_add_contact) {
      addToPhone();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onListItemClick(ListView listView, View view, int position, long id) {
    // The adapter's getItem returns ContactDetail objects, so the cast holds, and the row itself
    // decides what a click does.
    ContactDetail contactDetail = (ContactDetail) listView.getItemAtPosition(position);
    contactDetail.fireOnClick(view);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    String action = intent.getAction();

    if (ContactFetcher.ACTION_HANDLE_SEARCH_RESULTS.equals(action)) {
      String query = intent.getStringExtra(ContactFetcher.EXTRA_QUERY);
      // The extra must hold the name of a SearchResult constant. valueOf throws if it is missing
      // or unknown.
      switch (ContactFetcher.SearchResult
          .valueOf(intent.getStringExtra(ContactFetcher.EXTRA_SEARCH_RESULT))) {
        case SUCCESS_ALL_FETCHED:
        case SUCCESS_MAYBE_MORE:
          // A single result relaunches ourselves; anything else goes to the contact list.
          Parcelable[] contacts = intent.getParcelableArrayExtra(ContactFetcher.EXTRA_CONTACTS);
          if (contacts == null || contacts.length != 1) {
            forwardToContactListAndFinish(intent);
          } else {
            // Clearing the flags drops whatever launch flags the delivered intent carried before
            // the same intent is started again.
            intent.setFlags(0);
            startActivity(intent);
          }
          break;
        // The query must equal the value of a fetchable row, or the view lookup behind
        // showErrorIcon throws IllegalStateException.
        case FAIL:
          // Hide the progress indicator and show the error icon to indicate fetch
          // failure.
          showErrorIcon(query);
          break;
        default:
          break;
      }
    } else if (Intent.ACTION_VIEW.equals(action)) {
      // The decoded scheme-specific part of the data URI is used as the contact value to fetch.
      String contact = Uri.decode(intent.getData().getSchemeSpecificPart());
      // Only one contact fetch runs at a time; a view request that arrives while one is pending is
      // ignored.
      if (!currentlyFetchingContact()) {
        startFetch(contact);
      }
    }
  }

 
  /**
   * Takes a View so it can serve as a layout click handler; the button itself is not used.
   */
  public void retryFetchPhoto(View buttonView) {
    fetchPhoto();
  }

  /**
   * Returns the Contact associated with this activity if any.
   * 
   * @return the Contact associated with this activity, or null.
   */
  public Contact getContact() {
    return mContact;
  }

 
  /**
   * Reuses the incoming intent, with its action and extras, so the list activity gets the same
   * query or results. FLAG_ACTIVITY_CLEAR_TOP reuses a list activity already in the task and
   * clears the activities above it.
   */
  private void forwardToContactListAndFinish(Intent intent) {
    intent.setClass(this, ContactListActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);
    finish();
  }

  /**
   * The loading icon is set before the task starts; it throws if the value matches no fetchable
   * row, so nothing is started in that case. The future is stored before start(), so
   * currentlyFetchingContact sees the fetch at once.
   */
  private void startFetch(String contact) {
    BackgroundTask<ContactFetcher.SearchResult> contactFetcher = WhomApplication
        .getContactFetcherFactory().get(this,
            WhomApplication.getAuthenticator(getApplication()),
            WhomApplication.getHttpClientFactory(), contact, "1", false);
    showLoadingIcon(contact);
    mContactFetcherFuture = contactFetcher.getFuture();
    contactFetcher.start();
  }

  /**
   * True only while a fetch future exists and has neither completed nor been cancelled.
   */
  private boolean currentlyFetchingContact() {
    return mContactFetcherFuture != null && !mContactFetcherFuture.isDone()
        && !mContactFetcherFuture.isCancelled();
  }

  private void showLoadingIcon(String contact) {
    changeActionIcon(getViewForFetchableContact(contact), View.GONE, View.GONE, View.VISIBLE);
  }

  private void showErrorIcon(String contact) {
    changeActionIcon(getViewForFetchableContact(contact), View.GONE, View.VISIBLE, View.GONE);
  }

  private void showNormalIconForAllFetchableContacts() {
    for (ContactDetail contactDetail : mFetchableContactDetails) {
      changeActionIcon(contactDetail.getContainerView(), View.VISIBLE, View.GONE, View.GONE);
    }
  }

  /**
   * Parameters are visibilities for the normal icon, the error icon and the progress bar, in that
   * order. Each row's container view must hold all three views.
   */
  private void changeActionIcon(View contactView, int showIcon, int showError,
      int showProgressBar) {
    View icon = contactView.findViewById(PRIMARY_ACTION_ICON_VIEW_ID);
    View progressBar = contactView.findViewById(ACTION_PROGRESS_BAR_ID);
    View errorIcon = contactView.findViewById(ACTION_ERROR_ID);
    icon.setVisibility(showIcon);
    errorIcon.setVisibility(showError);
    progressBar.setVisibility(showProgressBar);
  }

  /**
   * Linear search by exact string equality. The first matching row wins, and an unmatched value
   * throws instead of returning null.
   */
  private View getViewForFetchableContact(String contact) {
    for (ContactDetail contactDetail : mFetchableContactDetails) {
      if (contactDetail.getDetailValue().equals(contact)) {
        return contactDetail.getContainerView();
      }
    }
    throw new IllegalStateException("Cannot find View for fetchable contact: " + contact);
  }

  private void cancelContactFetch() {
    if (currentlyFetchingContact()) {
      // Passing true lets the fetch thread be interrupted.
      mContactFetcherFuture.cancel(true);
    }
  }

  /**
   * Each call starts a new task and overwrites the stored future, so onDestroy cancels only the
   * latest one.
   */
  private void fetchPhoto() {
    BackgroundTask<Boolean> photoFetcher = WhomApplication.getPhotoFetcherFactory().get(mContact,
        this);
    photoFetcher.start();
    mPhotoFetcherFuture = photoFetcher.getFuture();
  }

 
  /**
   * Copies the shown contact into the phone's contacts under the active account. The toast shows
   * the message string that ContactSyncer.addToPhone returns. Both failure types are handled the
   * same way: the error is logged and a generic failure toast is shown.
   */
  private void addToPhone() {
    String accountName =
        WhomApplication.getAuthenticator(getApplication()).getActiveAccountName();
    ContentResolver resolver = getContentResolver();
    new ContactGroupHelper(getString(R.string.contact_group_name), resolver, accountName);
    ContactSyncInitializer syncInitializer =
        WhomApplication.getContactSyncInitializer(getApplicationContext(), resolver, accountName);
    ContactSyncer syncer = new ContactSyncer(this, accountName, syncInitializer, resolver);
    try {
      Toast.makeText(this, syncer.addToPhone(mContact), Toast.LENGTH_LONG).show();
    } catch (RemoteException e) {
      DebugLog.log(this, "Failed to add contact to phone: " + e.toString());
      Toast.makeText(this, this.getString(R.string.failed_to_add), Toast.LENGTH_LONG).show();
    } catch (OperationApplicationException e) {
      DebugLog.log(this, "Failed to add contact to phone: " + e.toString());
      Toast.makeText(this, this.getString(R.string.failed_to_add), Toast.LENGTH_LONG).show();
    }
  }
}
