/*
 * Starts an appending fetch for the last query when the list is scrolled to its end. The activity
 * must have window focus, and the saved outcome must say more results may exist or the fetch was
 * cancelled.
 */
package com.google.android.apps.enterprise.lookup;

import android.widget.AbsListView;

import com.google.android.apps.enterprise.lookup.net.ContactFetcher.SearchResult;

/** Triggers more search when the user scrolls to the end of the list. */
public class ContactListScrollListener implements AbsListView.OnScrollListener {

  private final ContactListActivity mActivity;

  public ContactListScrollListener(ContactListActivity activity) {
    mActivity = activity;
  }

  public void onScrollStateChanged(AbsListView view, int scrollState) {}

  public void onScroll(AbsListView view, int firstVisible, int visibleItems, int totalItems) {
    if (mActivity.hasWindowFocus()) {
      final SearchResult lastQueryResult = mActivity.getLastQueryResult();
      if (lastQueryResult != null) {
        // With 10 rows visible from index 15 and 25 items in total, 15 + 10 reaches 25, so the end
        // is showing.
        if (firstVisible + visibleItems >= totalItems) {
          switch (lastQueryResult) {
            case CANCELLED:
            case SUCCESS_MAYBE_MORE:
              // startContactFetcher saves IN_PROGRESS at once, so further scroll events do not
              // start a second fetch.
              mActivity.startContactFetcher(true, mActivity.getLastQuery());
              break;
            default:
          }
        }
      }
    }
  }
}
