/*
 * Creates a PhotoFetcher for one contact and activity, returned as a BackgroundTask so callers see
 * only start and getFuture.
 */
package com.google.android.apps.enterprise.lookup.net;

import com.google.android.apps.enterprise.lookup.ContactDetailsActivity;
import com.google.android.apps.enterprise.lookup.model.Contact;

public class PhotoFetcherFactory {
  public BackgroundTask<Boolean> get(
      Contact contact, 
      ContactDetailsActivity contactDetailsActivity) {
    return new PhotoFetcher(contact, contactDetailsActivity);
  }
}
