/*
 * Robolectric tests of ContactListActivity against the directory server, which starts once per
 * class; each test first resets the app's shared objects. A test launches the activity with an
 * intent, sends searches as new intents, and then calls deliverResult, which hands back the intent
 * the fetch starts for its own activity, since the test drives the controller directly. Helpers
 * read state off the screen: the list rows without footers, the search field, footer visibility
 * and the recent-query provider. The cases cover trimming and restoring the last query, paging on
 * scroll, empty and failed results with retry, cancelling on leave, clearing saved searches,
 * account changes and the menu.
 */
package com.google.android.apps.enterprise.lookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.enterprise.lookup.model.Contact;
import com.google.android.apps.enterprise.lookup.net.WhomHttpClient;
import com.google.android.apps.enterprise.lookup.net.WhomHttpClientFactory;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Directory search against the stand-in, clearing, account change and menu. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
  /**
   * Controller of the current launch. launch replaces it and mList together, and a test destroys
   * the old one before relaunching.
   */
  private ActivityController<ContactListActivity> mController;
  private ContactListActivity mList;

  @BeforeClass
  public static void startDirectory() throws Exception {
    Host.startDirectory();
  }

  @Before
  public void setUp() {
    // Drops what earlier tests put on WhomApplication, such as the offline client factory set in
    // the failure test.
    Host.newProcess();
  }

  private void launch(Intent intent) {
    mController = Robolectric.buildActivity(ContactListActivity.class, intent).setup();
    mController.windowFocusChanged(true);
    mList = mController.get();
  }

  private void launch() {
    launch(new Intent(Intent.ACTION_MAIN));
  }

  /** Sends a query as the search dialog does, and hands the fetch's result back. */
  private void search(String query) {
    // Takes the same path as a query from the search dialog: an ACTION_SEARCH intent with the
    // query under SearchManager.QUERY, delivered to the running activity.
    mController.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
    deliverResult();
  }

  /** The fetch sends its result to its own single-top activity; the phone delivers it. */
  private void deliverResult() {
    // Times out after ten seconds if the fetch starts nothing. The assertion checks that the
    // result is addressed to the list activity itself.
    Intent result = Host.nextStarted(mList);
    assertEquals(ContactListActivity.class.getName(), result.getComponent().getClassName());
    mController.newIntent(result);
  }

  private List<String> rows() {
    ListView list = mList.getListView();
    List<String> rows = new ArrayList<>();
    // Footers such as the loading and error rows come after the contacts in the adapter, so they
    // are left out of the count.
    for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
      Contact contact = (Contact) list.getAdapter().getItem(i);
      rows.add(contact.getFullName() + " / " + contact.getTitle());
    }
    return rows;
  }

  private String searchField() {
    return ((EditText) mList.findViewById(R.id.search_field)).getText().toString();
  }

  private boolean visible(int id) {
    return mList.findViewById(id).getVisibility() == View.VISIBLE;
  }

  private String failReason() {
    assertTrue(visible(R.id.error_footer));
    return ((TextView) mList.findViewById(R.id.error_reason)).getText().toString();
  }

  private void scrollToEnd() {
    ListView list = mList.getListView();
    AbsListView.OnScrollListener listener =
        ReflectionHelpers.getField(list, "mOnScrollListener");
    int total = list.getAdapter().getCount();
    // Reports the last five items as visible, so the activity sees the end of the list; a total of
    // 40 gives first visible item 35 and visible count 5.
    listener.onScroll(list, total - 5, 5, total);
  }

  private List<String> recentQueries() {
    List<String> queries = new ArrayList<>();
    // Reads the saved queries through the app's recent-query provider; try-with-resources closes
    // the cursor.
    try (Cursor cursor = mList.getContentResolver().query(
        Uri.parse("content://" + RecentQueryProvider.AUTHORITY + "/suggestions"),
        new String[] {"query"}, null, null, null)) {
      while (cursor.moveToNext()) {
        queries.add(cursor.getString(0));
      }
    }
    return queries;
  }

  @Test
  public void searchListsMatchesAndARestartShowsThemAgain() {
    Host.signIn("ann@example.com");
    launch();
    // Leading and trailing spaces are trimmed: the last query, the search field and the saved
    // query all hold "pat smith".
    search("  pat smith ");
    assertEquals(List.of("Pat Smith / Assistant", "Pat Smithers / Assistant"), rows());
    assertEquals("pat smith", mList.getLastQuery());
    assertEquals("pat smith", searchField());
    // Waits, because the query reaches the provider only after queued work runs.
    Host.waitFor(() -> recentQueries().contains("pat smith"));

    // A query that is blank after trimming starts no fetch and leaves the last query as it was.
    mController.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "   "));
    assertNull(shadowOf(mList).getNextStartedActivity());
    assertEquals("pat smith", mList.getLastQuery());

    // Destroying the activity and resetting the shared objects acts as a new process. The relaunch
    // must show the last query and its rows without a new search being delivered.
    mController.pause().stop().destroy();
    Host.newProcess();
    launch();
    assertEquals(List.of("Pat Smith / Assistant", "Pat Smithers / Assistant"), rows());
    assertEquals("pat smith", searchField());

    // An explicit start without an action shows them too.
    mController.pause().stop().destroy();
    launch(new Intent(Host.app(), ContactListActivity.class));
    assertEquals(List.of("Pat Smith / Assistant", "Pat Smithers / Assistant"), rows());
  }

  @Test
  public void lookupActionSearchesOnCreateAndOtherDomainsNeverShow() {
    Host.signIn("ann@other.org");
    // ACTION_LOOKUP carries its own query and searches from onCreate. Signed in under other.org,
    // only that domain's match is listed, and the example.com Smiths are absent.
    launch(new Intent(ContactListActivity.ACTION_LOOKUP).putExtra(SearchManager.QUERY, "smith"));
    deliverResult();
    assertEquals(List.of("Zed Smith / Analyst"), rows());
  }

  @Test
  public void scrollingToTheEndFetchesNextPagesUntilOneIsEmpty() {
    Host.signIn("ann@example.com");
    launch();
    search("engineer");
    // The first page holds 40 contacts. Scrolling to the end fetches the next page, which adds 6
    // for 46.
    assertEquals(40, rows().size());
    scrollToEnd();
    deliverResult();
    assertEquals(46, rows().size());
    assertEquals("Seth Byrd / Software Engineer", rows().get(45));
    scrollToEnd();
    deliverResult();
    // The third page is empty: the count stays at 46, and neither the no-results message nor the
    // loading footer shows.
    assertEquals(46, rows().size());
    assertTrue(!visible(R.id.no_search_results) && !visible(R.id.loading_footer));
    scrollToEnd();
    // After an empty page, reaching the end starts no further fetch.
    assertNull(shadowOf(mList).getNextStartedActivity());
  }

  @Test
  public void noMatchShowsTheNoResultsMessage() {
    Host.signIn("ann@example.com");
    launch();
    search("nobody-like-this");
    assertTrue(rows().isEmpty());
    assertTrue(visible(R.id.no_search_results));
  }

  @Test
  public void failuresShowTheirReasonAndRetryAppends() {
    // An account name with no domain is rejected with the bad-account reason.
    Host.signIn("nodomain");
    launch();
    search("engineer");
    assertEquals(mList.getString(R.string.bad_account_chosen), failReason());

    Host.prefs().edit().putString("active_account", "ann@example.com").commit();
    // An account with no token makes the request fail. Adding the token and tapping retry then
    // loads the first 40 rows.
    Host.addAccount("ann@example.com", null);
    search("engineer");
    assertEquals(mList.getString(R.string.request_failed), failReason());
    Host.addAccount("ann@example.com", Host.TOKEN);
    clickRetry();
    assertEquals(40, rows().size());
    assertTrue(!visible(R.id.error_footer));

    // No connection: the directory's host can't be resolved, as on a phone without network.
    boolean[] offline = {false};
    // While offline[0] is true, the factory returns a client that throws UnknownHostException for
    // any request, the error a phone without network gets; otherwise it returns the normal client.
    WhomApplication.setHttpClientFactory(new WhomHttpClientFactory() {
      @Override
      public WhomHttpClient get() {
        return offline[0] ? request -> {
          throw new UnknownHostException(request.getURI().getHost());
        } : super.get();
      }
    });
    // The relaunch restores the 40 rows, so the next-page fetch after scrolling is the first
    // request made while offline.
    mController.pause().stop().destroy();
    launch();
    offline[0] = true;
    scrollToEnd();
    deliverResult();
    assertEquals(mList.getString(R.string.no_connection), failReason());
    // A failed page keeps the rows already listed.
    assertEquals(40, rows().size());
    offline[0] = false;
    // The failure dropped the token; the sign-in service hands out a fresh one.
    Host.addAccount("ann@example.com", "token-2");
    clickRetry();
    assertEquals(46, rows().size());
  }

  private void clickRetry() {
    android.view.ViewGroup footer = (android.view.ViewGroup) mList.findViewById(R.id.error_footer);
    // The retry button is the last child of the error footer.
    footer.getChildAt(footer.getChildCount() - 1).performClick();
    deliverResult();
  }

  @Test
  public void leavingDuringAFetchCancelsItAndComingBackResumesIt() {
    Host.signIn("ann@example.com");
    launch();
    // The fetch starts, but its result is not delivered before the activity leaves.
    mController.newIntent(
        new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "pat smith"));
    mController.pause().stop();
    // Stopping cancels the fetch: the footer shows the interrupted reason and the last query
    // result reads CANCELLED.
    assertEquals(mList.getString(R.string.search_interrupted), failReason());
    assertEquals("CANCELLED", mList.getLastQueryResult().toString());

    // Coming back starts the fetch again, and its result lists the two matches.
    mController.restart().resume();
    deliverResult();
    assertEquals(2, rows().size());
  }

  @Test
  public void clearSavedSearchesAsksFirstThenClearsEverything() {
    Host.signIn("ann@example.com");
    launch();
    search("pat smith");
    Host.waitFor(() -> recentQueries().contains("pat smith"));

    shadowOf(mList).clickMenuItem(R.id.menu_clear_saved_searches);
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    // The negative button clears nothing, so both rows stay.
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    Host.idle();
    assertEquals(2, rows().size());

    shadowOf(mList).clickMenuItem(R.id.menu_clear_saved_searches);
    dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // The positive button clears the saved queries, the rows and the last query, and the field
    // goes back to the hint text.
    Host.waitFor(() -> recentQueries().isEmpty());
    assertTrue(rows().isEmpty());
    assertNull(mList.getLastQuery());
    assertEquals(mList.getString(R.string.search_hint), searchField());
  }

  @Test
  public void changingAccountInThePickerClearsTheOldResults() {
    Host.signIn("ann@example.com");
    Host.addAccount("bob@example.com", "token-2");
    launch();
    search("pat smith");

    shadowOf(mList).clickMenuItem(R.id.menu_accounts);
    // The picker runs as its own activity while the list is stopped. Tapping row 1 changes the
    // chosen account, and on resume the list has dropped the results and query of the old one.
    Intent pickerIntent = Host.nextStarted(mList);
    mController.pause().stop();
    AccountPickerActivity picker =
        Robolectric.buildActivity(AccountPickerActivity.class, pickerIntent).setup().get();
    Host.tapRow(picker.getListView(), 1);
    mController.restart().resume();
    assertTrue(rows().isEmpty());
    assertNull(mList.getLastQuery());
  }

  @Test
  public void menuOpensHelpAboutAndAccounts() {
    Host.signIn("ann@example.com");
    launch();
    shadowOf(mList).clickMenuItem(R.id.menu_help);
    // Help opens as an ACTION_VIEW of the help link string; about and accounts open through
    // explicit intents for their activities.
    Intent help = shadowOf(mList).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, help.getAction());
    assertEquals(mList.getString(R.string.help_link), help.getDataString());
    shadowOf(mList).clickMenuItem(R.id.menu_about);
    assertEquals(WhomAboutActivity.class.getName(),
        shadowOf(mList).getNextStartedActivity().getComponent().getClassName());
    shadowOf(mList).clickMenuItem(R.id.menu_accounts);
    assertEquals(AccountPickerActivity.class.getName(),
        shadowOf(mList).getNextStartedActivity().getComponent().getClassName());
  }
}
