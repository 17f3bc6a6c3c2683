/*
 * Runs a directory search screen: a query from an intent, a retry or a scroll starts a background
 * fetch, and its results come back as a new intent. Those results are written into a local contact
 * database, which is then re-read into the list adapter. The last query text and its outcome are
 * kept in shared preferences. A fetch cut short by onStop is therefore marked CANCELLED and
 * restarted on resume, and a scroll listener can ask for the next page. Footers at the list end
 * show loading or error state, and clearing account state wipes the database, list, search field
 * and both saved preferences.
 */
package com.google.android.apps.enterprise.lookup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.enterprise.lookup.model.Contact;
import com.google.android.apps.enterprise.lookup.net.BackgroundTask;
import com.google.android.apps.enterprise.lookup.net.ContactFetcher;
import com.google.android.apps.enterprise.lookup.net.ContactFetcher.SearchResult;
import com.google.android.apps.enterprise.lookup.net.ContactFetcherFactory;
import com.google.android.apps.enterprise.lookup.net.WhomHttpClientFactory;

import java.util.concurrent.Future;

/**
 * Shows the basic list of all contacts returned from GAL search.
 */
public class ContactListActivity extends WhomListActivity {

  /**
   * Shared-preference key for the last query text; it is read back on every resume to refill the
   * search field and to restart or continue a search.
   */
  public static final String LAST_QUERY_PREF = "LAST_QUERY";
  /**
   * Shared-preference key read by activeAccountHasChanged; this class only ever writes false to
   * it, after the account reset has been done.
   */
  public static final String ACCOUNT_CHANGED_PREF = "ACCOUNT_CHANGED";

  /**
   * Holds the last SearchResult as its enum name via toString, parsed back with valueOf; null
   * means no search since state was last cleared.
   */
  private static final String LAST_QUERY_RESULT_PREF = "LAST_QUERY_RESULT";

  public static final int CLEAR_SAVED_SEARCHES_MENU_ID = R.id.menu_clear_saved_searches;
  public static final int DIALOG_CONFIRM_CLEAR_SAVED_QUERIES = 2;
  public static final int ERROR_FOOTER_ID = R.id.error_footer;
  public static final int LIST_VIEW_ID = R.id.list_layout;
  public static final int LOADING_FOOTER_ID = R.id.loading_footer;
  public static final int NO_RESULTS_MESSAGE_ID = R.id.no_search_results;
  public static final int SEARCH_FIELD_ID = R.id.search_field;
  public static final int SEARCH_HINT_MESSAGE_ID = R.string.search_hint;

  private ContactListAdapter mListAdapter;
  private ContactFetcherFactory mContactFetcherFactory;
  /**
   * Future of the running fetch, or null once results arrive or state is cleared; cancelLastFetch
   * uses it to stop an unfinished fetch when the activity stops.
   */
  private Future<SearchResult> mLastFetch;
  private DialogFactory mDialogFactory;
  private ContactDbHelper mDbHelper;

  private WhomHttpClientFactory mHttpClientFactory;

  /** A view appended to the end of the list, holding the loading and error footers. */
  private View mFooterView;
  /** A view to show at the end of the list if there was an error. Must be a child of the footer. */
  private View mErrorFooterView;
  /** The TextView used by mErrorFooterView to display the reason for the error. */
  private TextView mErrorReasonView;
  /** A view displayed at the end of the list while loading. Must be a child of the footer. */
  private View mLoadingFooterView;
  
  public static final String ACTION_LOOKUP = "com.google.android.apps.enterprise.lookup.SEARCH";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.contact_list);
    mHttpClientFactory = WhomApplication.getHttpClientFactory();

    mDialogFactory = WhomApplication.getDialogFactory();
    setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
    mContactFetcherFactory = WhomApplication.getContactFetcherFactory();

    // create or open the database
    DebugLog.log(this, "Database name: " + WhomApplication.getDatabaseName());
    // The helper is opened here and closed in onDestroy, so every database call between the two
    // relies on this instance.
    mDbHelper = new ContactDbHelper(this, WhomApplication.getDatabaseName()).open();

     LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

     mFooterView = inflater.inflate(R.layout.status_footer, null);
     // The footer is attached before setListAdapter is called below, and passing false makes it
     // not selectable.
     getListView().addFooterView(mFooterView, null, false);
     // These lookups through the activity's view tree find the footer's children because the
     // footer was attached to the list just above.
     mErrorFooterView = findViewById(ERROR_FOOTER_ID);
     mErrorReasonView = (TextView) findViewById(R.id.error_reason);
     mLoadingFooterView = findViewById(LOADING_FOOTER_ID);

     // The list starts from whatever contacts the database still holds from an earlier search, so
     // old results show before any new fetch.
     mListAdapter = new ContactListAdapter(inflater, mDbHelper.getAllContacts());
     setListAdapter(mListAdapter);
     setSearchFieldText(getLastQuery());
     getListView().setOnScrollListener(WhomApplication.getScrollListener(this));

    Intent intent = getIntent();
    // Only the custom lookup action starts a search at creation; a plain ACTION_SEARCH reaches the
    // activity through onNewIntent.
    if (intent != null && ACTION_LOOKUP.equals(intent.getAction())) {
      onQueryReceived(intent);
    }
  }

  @Override
  public void onResumeWithValidAccount() {
    // When the account changed, all stored contacts and saved search state are dropped before the
    // list is rebuilt, and the flag is reset so this runs once per change.
    if (activeAccountHasChanged()) {
      clearAccountSpecificState();
      markActiveAccountChangeHandled();
    }

    // The list and search field are re-read on every resume, so contacts stored while the activity
    // was away appear.
    mListAdapter.refreshContents(mDbHelper.getAllContacts());
    setSearchFieldText(getLastQuery());

    if (SearchResult.CANCELLED.equals(getLastQueryResult())) {
      // Resume a search that was interrupted when we were no longer in the foreground.
      DebugLog.log(this, "Resuming cancelled fetch from onStart");
      // Appends if rows remain, so with 20 rows the fetch resumes at index 21; an empty list
      // starts again at 1 and clears the database first.
      startContactFetcher(mListAdapter.getCount() != 0, getLastQuery());
    }
  }

  @Override
  protected void onDestroy() {
    mDbHelper.close();
    super.onDestroy();
  }

  @Override
  protected void onStop() {
    // Stopping cancels an unfinished fetch and records CANCELLED, which onResumeWithValidAccount
    // uses to restart it.
    cancelLastFetch();
    super.onStop();
  }

  @Override
  protected void clearAccountSpecificState() {
    DebugLog.log(this, "Clearing all search state, persistent or not");
    mDbHelper.deleteAllContacts();
    // TODO: this should be some sort of "clear" method in ContactListAdapter.
    mListAdapter.refreshContents(mDbHelper.getAllContacts());
    setSearchFieldText(null);
    // Dropping the future without cancelling it means a later onStop will not mark that search
    // CANCELLED.
    mLastFetch = null;
    hideFooter();
    saveLastQuery(null);
    saveLastQueryResult(null);
  }

  @Override
  protected void onActiveAccountIsInvalid() {
    DebugLog.log(this, "onActiveAccountIsInvalid");
    clearAccountSpecificState();
    mDialogFactory.getFatalAccountRemoved(this).show();
  }

  @Override
  protected void onNoAccountsAvailable() {
    clearAccountSpecificState();
    mDialogFactory.getFatalNoAccountAvailable(this).show();
  }

  /**
   * Initializes the menu when the menu key is pressed.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.base, menu);
    return true;
  }

  /**
   * Handles menu item clicks.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean retVal = true;
    switch(item.getItemId()) {
      case CLEAR_SAVED_SEARCHES_MENU_ID:
        showDialog(DIALOG_CONFIRM_CLEAR_SAVED_QUERIES);
        break;
      case R.id.menu_about:
        startActivity(new Intent(this, WhomAboutActivity.class));
        break;
      case R.id.menu_accounts:
        startActivity(new Intent(this, AccountPickerActivity.class));
        break;
      case R.id.menu_help:
        startActivity(new Intent(Intent.ACTION_VIEW,
            Uri.parse(getString(R.string.help_link))));
        break;
      default:
        // Items not handled here go to the superclass, and its result is returned.
        retVal = super.onOptionsItemSelected(item);
        break;
    }
    return retVal;
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    String action = intent.getAction();
    // Both search actions start a fresh search, while the fetcher's results action delivers a
    // finished fetch's outcome to onSearchResultsReceived.
    if (Intent.ACTION_SEARCH.equals(action) || ACTION_LOOKUP.equals(action)) {
      onQueryReceived(intent);
    } else if (ContactFetcher.ACTION_HANDLE_SEARCH_RESULTS.equals(action)) {
      onSearchResultsReceived(intent);
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Any id other than the confirm-clear dialog returns null.
    AlertDialog retVal = null;
    switch(id) {
      case DIALOG_CONFIRM_CLEAR_SAVED_QUERIES:
        retVal = mDialogFactory.getConfirmClearSavedQueries(this);
        break;
    }
    return retVal;
  }

  /**
   * Handles list item clicks.
   */
  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    Intent intent = new Intent(this, ContactDetailsActivity.class);
    intent.setAction(ContactFetcher.ACTION_HANDLE_SEARCH_RESULTS);
    // The detail screen gets the clicked contact reloaded from the database by its row id, which
    // the adapter supplies as the item id.
    intent.putExtra(ContactFetcher.EXTRA_CONTACTS,
        new Contact[] { mDbHelper.getContactWithId(id) });
    startActivity(intent);
  }

  /**
   * Handles clicks on the search bar.
   */
  public void onSearchBarClick(View view) {
    onSearchRequested();
  }

  /**
   * Handles clicks on the Retry button shown when an error occurs.
   */
  public void onRetryButtonClick(View view) {
    // Retry always appends, continuing from the current row count with the saved query.
    startContactFetcher(true, getLastQuery());
  }

  private void showLoadingFooter() {
    mLoadingFooterView.setVisibility(View.VISIBLE);
    mErrorFooterView.setVisibility(View.GONE);
  }

  private void showErrorFooter(final String failReason) {
    DebugLog.log(this, "Fail reason: " + failReason);
    mLoadingFooterView.setVisibility(View.GONE);
    // A null or empty reason hides the reason line but still shows the error footer.
    if (!TextUtils.isEmpty(failReason)) {
      mErrorReasonView.setText(failReason);
      mErrorReasonView.setVisibility(View.VISIBLE);
    } else {
      mErrorReasonView.setVisibility(View.GONE);
    }
    mErrorFooterView.setVisibility(View.VISIBLE);
  }

  private void hideFooter() {
    mLoadingFooterView.setVisibility(View.GONE);
    mErrorFooterView.setVisibility(View.GONE);
  }

  /** Shows a message in the center of the screen indicating that no results were found. */
  private void showNoResultsMessage() {
    findViewById(NO_RESULTS_MESSAGE_ID).setVisibility(View.VISIBLE);
  }

  /** Hides the message shown in the center of the screen when no results were found. */
  private void hideNoResultsMessage() {
    findViewById(NO_RESULTS_MESSAGE_ID).setVisibility(View.GONE);
  }

  /**
   * Fetches more contacts in the background. If successful, will update the list.
   *
   * @param append Whether to append to the existing list (or clear the list).
   */
  public void startContactFetcher(boolean append, String query) {
    // A null query does nothing, leaving preferences and views unchanged.
    if (query != null) {
      // IN_PROGRESS is saved first, so the scroll listener, which only fetches on CANCELLED or
      // SUCCESS_MAYBE_MORE, starts no second fetch meanwhile.
      saveLastQueryResult(SearchResult.IN_PROGRESS);
      hideNoResultsMessage();
      showLoadingFooter();
      // For a new search the database and list are emptied before the start index is computed, so
      // the index becomes 1.
      if (!append) {
        mDbHelper.deleteAllContacts();
        mListAdapter.refreshContents(mDbHelper.getAllContacts());
      }
      String startIndex = getStartIndex(append, mListAdapter);
      BackgroundTask<SearchResult> contactFetcher =
          mContactFetcherFactory.get(
        		  this, mAuthenticator, mHttpClientFactory, query, startIndex, append);
      contactFetcher.start();
      // The future is kept only for cancelling; results are handled in onSearchResultsReceived.
      mLastFetch = contactFetcher.getFuture();
    }
  }

  public String getStartIndex(boolean append, ContactListAdapter listAdapter) {
    // Start indexes are one-based: appending after 25 rows gives "26", and a fresh search gives
    // "1".
    return append ? String.valueOf(listAdapter.getCount() + 1) : "1";
  }

  /**
   * Handles searches initiated by either the default search action or other intents sent to this
   * activity.
   */
  private void onQueryReceived(Intent intent) {
    // trim runs before the empty check, so a query of only spaces starts nothing.
    String query = intent.getStringExtra(SearchManager.QUERY).trim();
    if (!TextUtils.isEmpty(query)) {
      WhomApplication.getSearchRecentSuggestions(this).saveRecentQuery(query, null);
      saveLastQuery(query);
      setSearchFieldText(query);
      startContactFetcher(false, query);
    }
  }

  public void onSearchResultsReceived(Intent intent) {
    // valueOf requires the extra to be an exact SearchResult name.
    SearchResult result =
        SearchResult.valueOf(intent.getStringExtra(ContactFetcher.EXTRA_SEARCH_RESULT));
    boolean append = intent.getBooleanExtra(ContactFetcher.EXTRA_APPENDING, false);
    Parcelable[] parcelables = intent.getParcelableArrayExtra(ContactFetcher.EXTRA_CONTACTS);
    // Each element is cast one by one because the extra comes back typed as Parcelable[], not
    // Contact[].
    Contact[] contacts = new Contact[parcelables.length];
    for (int i = 0; i < parcelables.length; i++) {
      contacts[i] = (Contact) parcelables[i];
    }
    String query = intent.getStringExtra(ContactFetcher.EXTRA_QUERY);
    setSearchFieldText(query);
    // The query and outcome are saved before rendering, so the scroll listener and a later resume
    // see this result.
    saveLastQuery(query);
    saveLastQueryResult(result);

    hideFooter();
    hideNoResultsMessage();
    // Clearing the future means a later onStop will neither cancel this finished search nor mark
    // it CANCELLED.
    mLastFetch = null;
    switch(result) {
      case FAIL:
        // A failure invalidates the authenticator's credentials before the error footer is shown.
        mAuthenticator.invalidateCredentials();
        String failReason = intent.getStringExtra(ContactFetcher.EXTRA_OPTIONAL_FAIL_REASON);
        showErrorFooter(failReason);
        break;
      case SUCCESS_ALL_FETCHED:
        renderContacts(append, contacts);
        hideFooter();
        // The no-results message appears only when the whole result set is known and the list,
        // appended to or not, is empty.
        if (mListAdapter.getCount() == 0) {
          showNoResultsMessage();
        }
        break;
      case SUCCESS_MAYBE_MORE:
        // The footer stays hidden; more rows load when the scroll listener sees the end of the
        // list.
        renderContacts(append, contacts);
        break;
      default:
        DebugLog.log(this, "Unknown search result: " + result.toString());
        break;
    }
  }

  /**
   * Stores the received contacts and refreshes the list with them.
   *
   * @param append Whether we should append or replace our contacts.
   * @param receivedContacts the contacts returned by the last fetch.
   */
  public void renderContacts(boolean append, Contact[] receivedContacts) {
    // Replacing deletes stored rows first; the insert and re-read keep the database as the only
    // source the adapter is filled from.
    if (!append) {
      mDbHelper.deleteAllContacts();
    }

    mDbHelper.insertTransactionally(receivedContacts);
    mListAdapter.refreshContents(mDbHelper.getAllContacts());
  }

  public String getLastQuery() {
    return mSharedPrefs.getString(LAST_QUERY_PREF, null);
  }

  private void saveLastQuery(String query) {
    // commit writes synchronously, so getLastQuery and the scroll listener read the new value at
    // once.
    mSharedPrefs.edit().putString(LAST_QUERY_PREF, query).commit();
  }

  public SearchResult getLastQueryResult() {
    String resultString = mSharedPrefs.getString(LAST_QUERY_RESULT_PREF, null);
    SearchResult result = null;
    if (resultString != null) {
      // valueOf throws IllegalArgumentException for a stored string that is not a SearchResult
      // name.
      result = SearchResult.valueOf(resultString);
    }
    return result;
  }

  private void saveLastQueryResult(SearchResult result) {
    mSharedPrefs.edit()
        .putString(
            LAST_QUERY_RESULT_PREF, result != null ? result.toString() : null)
        .commit();
  }

  private void markActiveAccountChangeHandled() {
    mSharedPrefs.edit().putBoolean(ACCOUNT_CHANGED_PREF, false).commit();
  }

  private boolean activeAccountHasChanged() {
    return mSharedPrefs.getBoolean(ACCOUNT_CHANGED_PREF, false);
  }

  private void cancelLastFetch() {
    // Only an unfinished fetch is cancelled; a finished one leaves the saved result as it is.
    if (mLastFetch != null && !mLastFetch.isDone()) {
      DebugLog.log(this, "Cancelling fetch");
      // The interruption message stays in the error footer until the restarted fetch shows the
      // loading footer.
      showErrorFooter(getString(R.string.search_interrupted));
      mLastFetch.cancel(true);
      saveLastQueryResult(SearchResult.CANCELLED);
    }
  }

  private void setSearchFieldText(String query) {
    final EditText searchField = (EditText) findViewById(SEARCH_FIELD_ID);
    // null shows the hint string in gray, while a real query is shown in black.
    if (query == null) {
      searchField.setTextColor(Color.GRAY);
      searchField.setText(SEARCH_HINT_MESSAGE_ID);
    } else {
      searchField.setTextColor(Color.BLACK);
      searchField.setText(query);
    }
  }
}
