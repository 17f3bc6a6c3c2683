package com.google.android.apps.enterprise.lookup;

import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.widget.AbsListView;

import com.google.android.apps.enterprise.lookup.net.ContactFetcherFactory;
import com.google.android.apps.enterprise.lookup.net.PhotoFetcherFactory;
import com.google.android.apps.enterprise.lookup.net.WhomHttpClientFactory;
import com.google.android.apps.enterprise.lookup.sync.ContactGroupHelper;
import com.google.android.apps.enterprise.lookup.sync.ContactSyncInitializer;

/**
 * Static dependency accessors for Whom Application.
 */
public class WhomApplication extends Application {

  private static WhomHttpClientFactory mHttpClientFactory;

  private static PhotoFetcherFactory mPhotoFetcherFactory;

  private static ContactFetcherFactory mContactFetcherFactory;

  private static SearchRecentSuggestions mSearchRecentSuggestions;

  private static ContactSyncInitializer mContactSyncInitializer;

  private static IntentChecker mIntentChecker;

  private static DialogFactory mDialogFactory;

  private static SharedPreferences mSharedPreferences;

  /**
   * Later callers see whatever setDatabaseName stored last.
   */
  private static String mDatabaseName = ContactDbHelper.PROD_DATABASE_NAME;

  private static AccountManagerDelegate mAccountManagerDelegate;

  private static GalAuthenticator mAuthenticator;

  private static AbsListView.OnScrollListener mContactListScrollListener;

  /**
   * @param context a context to extract an AccountManager delegate from
   */
  public static AccountManagerDelegate getAccountManagerDelegate(Context context) {
    // The first context passed decides which AccountManager backs the shared delegate. Later
    // contexts are ignored.
    if (mAccountManagerDelegate == null) {
      mAccountManagerDelegate = new AccountManagerDelegate(AccountManager.get(context));
    }
    return mAccountManagerDelegate;
  }

  /** Convenience hook to allow the android account manager to be injected */
  public static void setAccountManagerDelegate(AccountManagerDelegate accountManagerDelegate) {
    mAccountManagerDelegate = accountManagerDelegate;
  }

  /**
   * @return the name of the directory database
   */
  public static String getDatabaseName() {
    return mDatabaseName;
  }

  /**
   * Overrides the name of the directory database, e.g. for tests.
   *
   * @param name the name of the directory database
   */
  public static void setDatabaseName(String name) {
    mDatabaseName = name;
  }

  /**
   * Returns the shared contact fetcher factory. Constructs it if necessary.
   *
   * @return the contact fetcher factory.
   */
  public static ContactFetcherFactory getContactFetcherFactory() {
    if (mContactFetcherFactory == null) {
      mContactFetcherFactory = new ContactFetcherFactory();
    }
    return mContactFetcherFactory;
  }

  /**
   * Allows tests to inject their own mContactFetcherFactory.
   *
   * @param contactFetcherFactory the {@link ContactFetcherFactory} instance to inject
   */
  public static void setContactFetcherFactory(ContactFetcherFactory contactFetcherFactory) {
    mContactFetcherFactory = contactFetcherFactory;
  }

  public static GalAuthenticator getAuthenticator(Context context) {
    if (mAuthenticator == null) {
      // This builds a separate delegate, so one injected through setAccountManagerDelegate is not
      // used here.
      mAuthenticator = new GalAuthenticator(
          context, new AccountManagerDelegate(AccountManager.get(context)));
    }
    return mAuthenticator;
  }

  /**
   * Allows tests to inject their own auth.
   *
   * @param authenticator the {@link GalAuthenticator} instance to inject
   */
  public static void setAuthenticator(GalAuthenticator authenticator) {
    mAuthenticator = authenticator;
  }

  /**
   * Returns the factory for photo fetchers. Constructs it if necessary.
   *
   * @return the photo fetcher factory.
   */
  public static PhotoFetcherFactory getPhotoFetcherFactory() {
    if (mPhotoFetcherFactory == null) {
      mPhotoFetcherFactory = new PhotoFetcherFactory();
    }
    return mPhotoFetcherFactory;
  }

  /**
   * Allows tests to inject their own photo fetcher.
   *
   * @param photoFetcherFactory the {@link PhotoFetcherFactory} instance to inject
   */
  public static void setPhotoFetcherFactory(PhotoFetcherFactory photoFetcherFactory) {
    mPhotoFetcherFactory = photoFetcherFactory;
  }

  /**
   * Returns an on scroll listener for the list of people.
   *
   * @param contactListActivity the activity that manages the list
   * @return the injected listener, or a new ContactListScrollListener instance
   */
  public static AbsListView.OnScrollListener getScrollListener(ContactListActivity contactListActivity) {
    // The listener is not stored. Without an injected one, each call creates a new listener bound
    // to the given activity.
    return (mContactListScrollListener != null)
        ? mContactListScrollListener
        : new ContactListScrollListener(contactListActivity);
  }

  /**
   * Sets the scroll listener for this application. For testing only.
   *
   * @param scrollListener the ContactListScrollListener implementation.
   */
  public static void setScrollListenerForTest(AbsListView.OnScrollListener scrollListener) {
    mContactListScrollListener = scrollListener;
  }

  /**
   * @param context the calling contexts
   * @param contentResolver the contentResolver used by the contact group helper
   * @param accountName user name of account to be sync'd
   * @return the injected initializer, or a new one
   */
  public static ContactSyncInitializer getContactSyncInitializer(Context context,
      ContentResolver contentResolver, String accountName) {
    // Without an injected initializer, a new one is built on every call and never stored. The
    // accountName therefore applies per call.
    if (mContactSyncInitializer == null) {
      AccountManagerDelegate accountManagerDelegate =
          new AccountManagerDelegate(AccountManager.get(context));
      String groupName = context.getString(R.string.contact_group_name);
      return new ContactSyncInitializer(
          accountName,
          accountManagerDelegate,
          new ContactGroupHelper(groupName, contentResolver, accountName));
    }
    return mContactSyncInitializer;
  }

  /** Allows tests to inject their own initializer */
  public static void setContactSyncInitializer(ContactSyncInitializer contactSyncInitializer) {
    mContactSyncInitializer = contactSyncInitializer;
  }

  public static void setHttpClientFactory(WhomHttpClientFactory httpClientFactory) {
    mHttpClientFactory = httpClientFactory;
  }

  public static WhomHttpClientFactory getHttpClientFactory() {
    if (mHttpClientFactory == null) {
      mHttpClientFactory = new WhomHttpClientFactory();
    }
    return mHttpClientFactory;
  }

  /*
   * shared prefs
   */

  /** @return the default shared prefs for the application */
  public static SharedPreferences getSharedPreferences(Context context) {
    // The first context passed fixes the preferences for the rest of the process.
    if (mSharedPreferences == null) {
      mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }
    return mSharedPreferences;
  }

  /** Allows tests to inject a prefs instance */
  public static void setSharedPreferences(SharedPreferences sharedPreferences) {
    mSharedPreferences = sharedPreferences;
  }

  /**
   * Dependency accessors
   */

  public static DialogFactory getDialogFactory() {
    if (mDialogFactory == null) {
      mDialogFactory = new DialogFactory();
    }
    return mDialogFactory;
  }

  /**
   * Allows tests to inject their own instance
   * @param mockDialogFactory the DialogFactory instance to inject
   */
  public static void setDialogFactory(DialogFactory mockDialogFactory) {
    mDialogFactory = mockDialogFactory;
  }

  /** @return the injected SearchRecentSuggestions instance, or a new one */
  public static SearchRecentSuggestions getSearchRecentSuggestions(Context context) {
    // Not cached. A new instance is created on each call unless one was injected. Its authority
    // and mode must match RecentQueryProvider.
    if (mSearchRecentSuggestions == null) {
      return new SearchRecentSuggestions(
          context, RecentQueryProvider.AUTHORITY, RecentQueryProvider.MODE);
    }
    return mSearchRecentSuggestions;
  }

  /**
   * Allows tests to inject their own instance
   * @param mockSearchRecentSuggestions the SearchRecentSuggestions instance to inject
   */
  public static void setSearchRecentSuggestions(
      SearchRecentSuggestions mockSearchRecentSuggestions) {
    mSearchRecentSuggestions = mockSearchRecentSuggestions;
  }

  /** @return the shared IntentChecker instance for the application */
  public static IntentChecker getIntentChecker() {
    if (mIntentChecker == null) {
      mIntentChecker = new IntentChecker();
    }
    return mIntentChecker;
  }

  /**
   * Allow tests to inject their own instance for testing
   * @param mockIntentChecker the mock IntentChecker instance for testing
   */
  public static void setIntentChecker(IntentChecker mockIntentChecker) {
    mIntentChecker = mockIntentChecker;
  }
}
