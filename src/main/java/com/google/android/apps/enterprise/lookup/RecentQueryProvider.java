/*
 * Registers the app's recent-search suggestion provider, calling setupSuggestions with its
 * authority and query-recording mode at construction so saved queries can be served.
 */
package com.google.android.apps.enterprise.lookup;

import android.content.SearchRecentSuggestionsProvider;

/**
 * The recent query (suggestion) provider for the app.
 */
public class RecentQueryProvider extends SearchRecentSuggestionsProvider {
  public final static String AUTHORITY = "com.google.android.apps.enterprise.lookup.RecentQueryProvider";
  public final static int MODE = DATABASE_MODE_QUERIES;

  public RecentQueryProvider() {
    setupSuggestions(AUTHORITY, MODE);
  }
}
