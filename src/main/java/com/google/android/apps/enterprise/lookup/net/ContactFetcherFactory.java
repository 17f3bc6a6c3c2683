/*
 * Builds a ContactFetcher from the given arguments and returns it as a BackgroundTask, so callers
 * depend only on start and getFuture.
 */
package com.google.android.apps.enterprise.lookup.net;

import android.app.Activity;

import com.google.android.apps.enterprise.lookup.GalAuthenticator;

public class ContactFetcherFactory {
  public BackgroundTask<ContactFetcher.SearchResult> get(
      Activity activity, 
      GalAuthenticator authenticator, 
      WhomHttpClientFactory httpClientFactory, 
      String query, 
      String startIndex, 
      boolean appending) {
    return new ContactFetcher(activity, authenticator, httpClientFactory, 
        query, startIndex, appending);
  }
}
