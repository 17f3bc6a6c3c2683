/*
 * Robolectric tests that drive ContactDetailsActivity end to end. The directory server starts once
 * per class, and each test begins with a fresh process and a signed-in account. Most tests reach
 * the details screen by searching from the list and tapping the first result, then call follow on
 * a Host.Task after each step that starts a screen. Helpers read the rows as label and value
 * pairs, sample the photo's centre pixel and install handler apps for intent schemes, so action
 * icons have something to start. Native graphics mode gives bitmaps real pixels for the colour
 * checks.
 */
package com.google.android.apps.enterprise.lookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.enterprise.lookup.model.Contact;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubs.contacts.ContactsProviderStub;

/** The details screen: rows, actions, photo, manager lookup, add to phone. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DetailsTest {
  /**
   * Controller and activity of the details screen under test, both set by show and replaced each
   * time a screen is opened.
   */
  private ActivityController<ContactDetailsActivity> mController;
  private ContactDetailsActivity mDetails;

  @BeforeClass
  public static void startDirectory() throws Exception {
    // Static and run once per class, so every test in this class shares one running server.
    Host.startDirectory();
  }

  @Before
  public void setUp() {
    Host.newProcess();
    Host.signIn("ann@example.com");
  }

  /** Searches from the list as a user does and taps the first person found. */
  private Host.Task openFromList(String query) {
    // A lookup intent carrying the query in the standard search extra, as the list receives it
    // from a search.
    Host.Task task = new Host.Task(
        new Intent(ContactListActivity.ACTION_LOOKUP).putExtra(SearchManager.QUERY, query));
    task.follow();
    // Row 0 is the first result of the search.
    Host.tapRow(((ContactListActivity) task.top()).getListView(), 0);
    task.follow();
    show(task);
    return task;
  }

  private void open(Intent intent) {
    // Opens the details screen directly with the given intent, without going through the list.
    show(new Host.Task(intent.setClass(Host.app(), ContactDetailsActivity.class)));
  }

  /** Takes the task's top screen as the details screen under test, once its photo is in. */
  @SuppressWarnings("unchecked")
  private void show(Host.Task task) {
    mController = (ActivityController<ContactDetailsActivity>) task.controller();
    mDetails = mController.get();
    // A null future means no photo fetch was started; otherwise waiting until it is done keeps the
    // pixel checks from reading a half-loaded image.
    Host.waitFor(() -> mDetails.mPhotoFetcherFuture == null
        || mDetails.mPhotoFetcherFuture.isDone());
  }

  private View row(int position) {
    ListView list = mDetails.getListView();
    // A fresh row built with a null convertView reflects the adapter's state at the time of the
    // call, which the error-icon test depends on.
    return list.getAdapter().getView(position, null, list);
  }

  private List<String> rows() {
    List<String> rows = new ArrayList<>();
    for (int i = 0; i < mDetails.getListView().getAdapter().getCount(); i++) {
      // text1 holds the row's label and text2 its value, e.g. "Office: +1 555 0100".
      rows.add(((TextView) row(i).findViewById(android.R.id.text1)).getText() + ": "
          + ((TextView) row(i).findViewById(android.R.id.text2)).getText());
    }
    return rows;
  }

  private static boolean visible(View view, int id) {
    return view.findViewById(id).getVisibility() == View.VISIBLE;
  }

  private int photoPixel() {
    Bitmap photo = ((BitmapDrawable) ((ImageView) mDetails.findViewById(R.id.photo))
        .getDrawable()).getBitmap();
    // Samples the centre pixel, which the tests compare against expected colours.
    return photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2);
  }

  /** Installs an app that handles the action for the scheme, as the phone's apps would. */
  private static void install(String action, String scheme, String category) {
    // The package is made up from the scheme, e.g. "tel" gives app.tel with activity app.tel.Main.
    ComponentName app = new ComponentName("app." + scheme, "app." + scheme + ".Main");
    IntentFilter filter = new IntentFilter(action);
    filter.addDataScheme(scheme);
    // Implicit activity starts only match filters in the default category, so without it the
    // handler would not resolve.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    if (category != null) {
      filter.addCategory(category);
    }
    shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(app);
    shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(app, filter);
  }

  @Test
  public void detailsShowNameTitlePhotoAndOneRowPerField() {
    openFromList("alice");
    assertEquals("Alice Anders",
        ((TextView) mDetails.findViewById(R.id.fullname)).getText().toString());
    assertEquals("Engineering Manager",
        ((TextView) mDetails.findViewById(R.id.title)).getText().toString());
    // The positions in this list are the row numbers used by the later tests: 0 office phone, 4
    // email, 5 address, 6 manager, 7 assistant, 8 bridge.
    assertEquals(List.of("Office: +1 555 0100", "Mobile: +1 555 0101", "Home: +1 555 0102",
        "Other: +1 555 0103", "Email: alice@example.com", "Address: 1 Main St, Springfield",
        "Manager: Mallory Kent", "Assistant: Pat Smith", "Conference bridge: +1 555 0199",
        "Office location: B40", "Birthday: April 23, 1980", "Nickname: Ally"), rows());
    assertEquals(0xFF3366CC, photoPixel());
    // The fetch succeeded, so the retry button stays hidden.
    assertTrue(!visible(mDetails.getWindow().getDecorView(), R.id.retry_photo_button));
  }

  @Test
  public void yearlessBirthdayAndNoPhotoOr404ShowThePlaceholder() {
    openFromList("bob");
    // Only the fields bob has give rows, and a birthday without a year prints as month and day
    // alone.
    assertEquals(List.of("Office: +1 555 0110", "Email: bob@example.com", "Birthday: July 14"),
        rows());
    int placeholder = photoPixel();
    assertEquals(0xFFAAAAAA, placeholder);
    openFromList("carol");
    // carol, the other case in the test's name, shows the same placeholder pixel.
    assertEquals(placeholder, photoPixel());
  }

  @Test
  public void photoFailureShowsRetryAndRetryFetchesAgain() {
    // Built locally, so the screen opens without any directory search.
    Contact alice = new Contact().setFullName("Alice Anders").setPhotoUrl(
        "https://www.google.com/m8/feeds/photos/media/alice/example.com");
    // With the token invalidated the photo fetch fails, and the retry button appears.
    AccountManager.get(Host.app()).invalidateAuthToken("com.google", Host.TOKEN);
    open(new Intent("com.google.android.apps.enterprise.lookup.ACTION_HANDLE_SEARCH_RESULTS")
        .putExtra("EXTRA_CONTACTS", new Contact[] {alice}));
    View retry = mDetails.findViewById(R.id.retry_photo_button);
    assertTrue(retry.getVisibility() == View.VISIBLE);

    // The account gets its token back, so the retry can succeed.
    Host.addAccount("ann@example.com", Host.TOKEN);
    retry.performClick();
    // Retry replaces the future, so the wait is on the new fetch.
    Host.waitFor(() -> mDetails.mPhotoFetcherFuture.isDone());
    assertEquals(0xFF3366CC, photoPixel());
    assertTrue(retry.getVisibility() != View.VISIBLE);
  }

  @Test
  public void actionIconsShowOnlyForInstalledAppsAndStartTheirIntents() {
    openFromList("alice");
    // No app handles any scheme yet, so even the office phone row has no action icon.
    assertTrue(!visible(row(0), R.id.action_icon));
    // The first screen is torn down before the handlers are installed, so the next screen is built
    // with them in place.
    mController.pause().stop().destroy();

    install(Intent.ACTION_DIAL, "tel", null);
    install(Intent.ACTION_SENDTO, "sms", null);
    install(Intent.ACTION_SENDTO, "mailto", null);
    install(Intent.ACTION_SENDTO, "im", "com.android.im.category.GTALK");
    install(Intent.ACTION_VIEW, "geo", null);
    openFromList("alice");
    // Each entry holds a row position, the expected action and the encoded data; for example "+1
    // 555 0100" becomes tel:%2B1%20555%200100, with + as %2B and each space as %20.
    String[][] expected = {
        {"0", "android.intent.action.DIAL", "tel:%2B1%20555%200100"},
        {"4", "android.intent.action.SENDTO", "mailto:alice%40example.com"},
        {"5", "android.intent.action.VIEW", "geo:0,0?q=1%20Main%20St%2C%20Springfield"}};
    for (String[] action : expected) {
      row(Integer.parseInt(action[0])).findViewById(R.id.action_icon).performClick();
      Intent started = shadowOf(mDetails).getNextStartedActivity();
      assertEquals(action[1], started.getAction());
      assertEquals(action[2], started.getDataString());
    }
    // The phone row's second icon sends an SMS, and the email row's second icon opens a chat with
    // the GTALK category.
    row(0).findViewById(R.id.secondary_action_icon).performClick();
    assertEquals("sms:%2B1%20555%200100",
        shadowOf(mDetails).getNextStartedActivity().getDataString());
    row(4).findViewById(R.id.secondary_action_icon).performClick();
    Intent chat = shadowOf(mDetails).getNextStartedActivity();
    assertEquals("im:alice%40example.com", chat.getDataString());
    assertTrue(chat.hasCategory("com.android.im.category.GTALK"));
    // The bridge row gets no icon even though a tel handler is installed.
    assertTrue(!visible(row(8), R.id.action_icon));
  }

  @Test
  public void managerLookupOpensOneMatchAndSendsSeveralToTheList() {
    Host.Task task = openFromList("alice");
    // Row 6 is the manager; tapping it looks the name up in the directory.
    Host.tapRow(mDetails.getListView(), 6);
    task.follow();
    // While the lookup runs, the manager row shows a progress bar.
    assertTrue(visible(row(6), R.id.action_progress_bar));
    task.follow();
    Activity manager = task.follow();
    // The task holds the list, alice's details and the manager's details.
    assertEquals(3, task.size());
    assertEquals("Mallory Kent", ((TextView) manager.findViewById(R.id.fullname)).getText()
        .toString());
    assertEquals("Director", ((TextView) manager.findViewById(R.id.title)).getText().toString());
    // Back returns to the same details instance, not a new copy.
    task.back();
    assertSame(mDetails, task.top());

    // Row 7 is the assistant, whose name matches two people, so the lookup ends on the list.
    Host.tapRow(mDetails.getListView(), 7);
    task.follow();
    task.follow();
    ContactListActivity list = (ContactListActivity) task.follow();
    // The task is left with just the list, which holds both matches.
    assertEquals(1, task.size());
    assertEquals(2, list.getListAdapter().getCount());
  }

  @Test
  public void failedLookupShowsTheErrorIconUntilTheScreenIsLeft() {
    openFromList("alice");
    AccountManager.get(Host.app()).invalidateAuthToken("com.google", Host.TOKEN);
    // Both the platform token and the authenticator's credentials are dropped, so the lookup
    // fails.
    WhomApplication.getAuthenticator(Host.app()).invalidateCredentials();
    Host.tapRow(mDetails.getListView(), 6);
    // Both intents the details screen starts during the failed lookup are handed back to it as new
    // intents, in the order they were started, so the failure is reported on this same screen.
    mController.newIntent(shadowOf(mDetails).getNextStartedActivity());
    mController.newIntent(Host.nextStarted(mDetails));
    assertTrue(visible(row(6), R.id.action_error));
    assertTrue(!visible(row(6), R.id.action_icon));
    // Leaving the screen clears the error, and the normal action icon returns.
    mController.pause().stop();
    assertTrue(visible(row(6), R.id.action_icon));
    assertTrue(!visible(row(6), R.id.action_error));
  }

  @Test
  public void addToPhoneAddsOnceThenUpdates() {
    // The provider stub is registered before the first add, so the inserts have somewhere to go.
    ContactsProviderStub.register(Host.app());
    openFromList("alice");
    shadowOf(mDetails).clickMenuItem(R.id.menu_add_contact);
    assertEquals(mDetails.getString(R.string.added_contact_message),
        ShadowToast.getTextOfLatestToast());
    // The first add creates one account of the app's own type to hold the contact.
    assertEquals(1, AccountManager.get(Host.app()).getAccountsByType("com.google.appslookup")
        .length);
    // Adding the same person again reports an update instead of creating a second contact.
    shadowOf(mDetails).clickMenuItem(R.id.menu_add_contact);
    assertEquals(mDetails.getString(R.string.updated_contact_message),
        ShadowToast.getTextOfLatestToast());

    try (Cursor raw = mDetails.getContentResolver().query(
        ContactsContract.RawContacts.CONTENT_URI, new String[] {"_id", "sync1"}, null, null,
        null)) {
      assertEquals(1, raw.getCount());
      raw.moveToFirst();
      // sync1 holds the email, which is how the second add finds the existing raw contact.
      assertEquals("alice@example.com", raw.getString(1));
    }
    List<String> data = new ArrayList<>();
    try (Cursor rows = mDetails.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
        new String[] {"mimetype", "data1", "data4"}, null, null, "mimetype, data1")) {
      while (rows.moveToNext()) {
        String mime = rows.getString(0);
        data.add(mime.substring(mime.lastIndexOf('/') + 1) + "=" + rows.getString(1)
            + (rows.isNull(2) ? "" : "," + rows.getString(2)));
      }
    }
    // The organization row has no company in data1 and holds the title in data4.
    assertEquals(List.of("email_v2=alice@example.com", "group_membership=1", "name=Alice Anders",
        "organization=null,Engineering Manager", "phone_v2=+1 555 0100", "phone_v2=+1 555 0101",
        "phone_v2=+1 555 0102", "phone_v2=+1 555 0103"), data);

    // A second number of a type already stored gets its own row; the first keeps its row.
    mDetails.getContact().setPhonesCell(new String[] {"+1 555 0101", "+1 555 0111"});
    // The add runs a third time with the changed contact, still updating the same raw contact.
    shadowOf(mDetails).clickMenuItem(R.id.menu_add_contact);
    List<String> phones = new ArrayList<>();
    try (Cursor rows = mDetails.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
        new String[] {"data1"}, "mimetype=?",
        new String[] {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE}, "data1")) {
      while (rows.moveToNext()) {
        phones.add(rows.getString(0));
      }
    }
    // Five numbers in all: +1 555 0101 stays stored once and +1 555 0111 is added next to it.
    assertEquals(List.of("+1 555 0100", "+1 555 0101", "+1 555 0102", "+1 555 0103",
        "+1 555 0111"), phones);
  }

  @Test
  public void searchOnDetailsOrSeveralResultsSentThereGoOnToTheList() {
    Host.Task task = openFromList("alice");
    // The search dialog sends the query to the screen's searchable activity, as declared.
    ComponentName searchable = null;
    for (ResolveInfo info : Host.app().getPackageManager().queryIntentActivities(
        new Intent(Intent.ACTION_SEARCH), PackageManager.GET_META_DATA)) {
      if (info.activityInfo.name.equals(mDetails.getComponentName().getClassName())
          && info.activityInfo.metaData.getInt("android.app.searchable") == R.xml.searchable) {
        searchable = mDetails.getComponentName();
      }
    }
    assertNotNull(searchable);
    // The search is delivered to the details screen itself, which passes it on to the list.
    task.deliver(new Intent(Intent.ACTION_SEARCH).setComponent(searchable)
        .putExtra(SearchManager.QUERY, "mallory"));
    task.follow();
    ContactListActivity list = (ContactListActivity) task.follow();
    // The task ends with only the list, which shows the single match.
    assertEquals(1, task.size());
    assertEquals("Mallory Kent", ((Contact) list.getListAdapter().getItem(0)).getFullName());

    // A search-results intent with zero contacts for an unknown query, sent to the details screen.
    task.deliver(new Intent(list, ContactDetailsActivity.class)
        .setAction("com.google.android.apps.enterprise.lookup.ACTION_HANDLE_SEARCH_RESULTS")
        .putExtra("EXTRA_SEARCH_RESULT", "SUCCESS_ALL_FETCHED").putExtra("EXTRA_QUERY", "nobody")
        .putExtra("EXTRA_CONTACTS", new Contact[0]));
    // The result goes on to the list that is already open, which now shows its no-results view.
    assertSame(list, task.follow());
    assertTrue(visible(list.getWindow().getDecorView(), R.id.no_search_results));
  }
}
