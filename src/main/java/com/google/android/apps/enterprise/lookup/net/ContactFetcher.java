package com.google.android.apps.enterprise.lookup.net;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.android.apps.enterprise.lookup.DebugLog;
import com.google.android.apps.enterprise.lookup.GalAuthenticator;
import com.google.android.apps.enterprise.lookup.GalJsonParser;
import com.google.android.apps.enterprise.lookup.R;
import com.google.android.apps.enterprise.lookup.model.Contact;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.Future;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class ContactFetcher 
    extends AsyncTask<Void, Integer, ContactFetcher.SearchResult> 
    implements BackgroundTask<ContactFetcher.SearchResult> {
  /**
   * Action of the intent that getSearchResultsIntent sends back to the calling activity's own
   * class.
   */
  public static final String ACTION_HANDLE_SEARCH_RESULTS = 
      "com.google.android.apps.enterprise.lookup.ACTION_HANDLE_SEARCH_RESULTS";
  public static final String EXTRA_QUERY = "EXTRA_QUERY";
  public static final String EXTRA_APPENDING = "EXTRA_APPENDING";
  public static final String EXTRA_CONTACTS = "EXTRA_CONTACTS";
  public static final String EXTRA_SEARCH_RESULT = "EXTRA_SEARCH_RESULT";
  public static final String EXTRA_OPTIONAL_FAIL_REASON = "EXTRA_OPTIONAL_FAIL_REASON";
  
  /**
   * Sent as max-results, so one fetch returns at most 40 contacts.
   */
  public static final int PAGE_SIZE = 40;
  
  /**
   * Travels in EXTRA_SEARCH_RESULT as its name string, so renaming a constant changes what
   * receivers see. doInBackground never returns IN_PROGRESS.
   */
  public enum SearchResult {
    FAIL, 
    CANCELLED,
    IN_PROGRESS,
    SUCCESS_MAYBE_MORE, 
    SUCCESS_ALL_FETCHED
  }
  
  protected final Activity mActivity;

  // If we're appending to these results, we won't clear the ui.
  protected final boolean mAppendingToResults;
  
  // The query to do
  protected final String mQuery;
  
  // The index from which we should start
  protected final String mStartIndex;
  
  protected final GalAuthenticator mGalAuthenticator;
  
  protected final WhomHttpClientFactory mHttpClientFactory;
  
  // Contains the parsed results of the query.  
  // Only set after the task finishes executing.
  protected List<Contact> mParsedResults;

  // This string will be written into via calls in our doInBackground() code
  // and read by the task callback method onPostExecute().  We use AsyncTask 
  // to insure proper memory synchronization between these two methods.
  private String mFailReason = "";
  
  public ContactFetcher(Activity activity, 
                        GalAuthenticator authenticator, 
                        WhomHttpClientFactory httpClientFactory, 
                        String query, 
                        String startIndex, 
                        boolean appendingToResults) { 
    mActivity = activity;
    mGalAuthenticator = authenticator;
    mHttpClientFactory = httpClientFactory;
    mQuery = query;
    mStartIndex = startIndex;
    mAppendingToResults = appendingToResults;
  }
  
  @Override
  protected SearchResult doInBackground(Void... unused) {
    // The active account name must not be null. A name without exactly one '@' and a dot after it
    // fails before any request is made.
    String domain = getHostedDomain(mGalAuthenticator.getActiveAccountName());
    if (domain == null) {
      mFailReason = mActivity.getString(R.string.bad_account_chosen);
      return SearchResult.FAIL;
    } else {
      String url = generateQueryUrl(mQuery, domain);
      HttpGet request = new HttpGet(url);
      mGalAuthenticator.addGalAuthHeader(request, mActivity);
      WhomHttpClient client = mHttpClientFactory.get();
      HttpEntity entity = null;
      try {
        DebugLog.log(this, "Fetching url " + url);
        long startMillis = System.currentTimeMillis();
        HttpResponse response = client.execute(request);
        DebugLog.log(this, "millis spent on fetch: " + (System.currentTimeMillis() - startMillis));
        entity = response.getEntity();

        // Any status other than 200, including other 2xx codes, counts as a failure.
        if (response.getStatusLine().getStatusCode() != 200) {
          // Whomever requested the ContactFetch should handle the cases
          // where there was an issue fetching the contact to tell the user.
          mFailReason = mActivity.getString(R.string.request_failed);
          DebugLog.log(this, "Bad http response from gal api: " 
              + response.getStatusLine().getReasonPhrase());
          return SearchResult.FAIL;
        }

        // Cancellation is checked only after the response headers arrive and before the body is
        // read. A cancel during execute() is not noticed earlier.
        if (isCancelled()) {
          mFailReason = mActivity.getString(R.string.search_interrupted);
          return SearchResult.CANCELLED;
        }
               
        mParsedResults = 
            new GalJsonParser().parseHttpResponse(EntityUtils.toString(entity, "UTF-8"));

        // An empty page means everything was fetched. Any non-empty page, even 3 of 40, reports
        // that more may exist, so one extra fetch returns 0 at the end.
        return mParsedResults.size() == 0 ? 
            SearchResult.SUCCESS_ALL_FETCHED : 
              SearchResult.SUCCESS_MAYBE_MORE;               
      } catch (ClientProtocolException exception) {
        // Whomever requested the ContactFetch should handle the cases
        // where there was an issue fetching the contact to tell the user.
        DebugLog.log(this, exception.toString());
        mFailReason = mActivity.getString(R.string.request_failed);
        return SearchResult.FAIL;
      } catch (UnknownHostException exception) {
        // Whomever requested the ContactFetch should handle the cases
        // where there was an issue fetching the contact to tell the user.
        DebugLog.log(this, exception.toString());
        mFailReason = mActivity.getString(R.string.no_connection);
        return SearchResult.FAIL;
      } catch (IOException exception) {
        // Whomever requested the ContactFetch should handle the cases
        // where there was an issue fetching the contact to tell the user.
        DebugLog.log(this, exception.toString());
        mFailReason = mActivity.getString(R.string.request_failed);
        return SearchResult.FAIL;
      } finally {
        // Runs on every return path and consumes the entity to release the response. An
        // IOException here replaces whatever the try block returned with FAIL.
        try {
          if (entity != null) {
            entity.consumeContent();  
          }
        } catch (IOException e) {
          DebugLog.log(this, "Exception closing response stream: " + e.toString());
          mFailReason = mActivity.getString(R.string.request_failed);
          return SearchResult.FAIL;
        }
      }
    } 
  }

  @Override
  protected void onPostExecute(SearchResult result) {
    // SINGLE_TOP lets an activity already on top receive the results in onNewIntent instead of
    // starting a new instance.
    mActivity.startActivity(getSearchResultsIntent(result));
  }

  @Override
  public void start() {
    // AsyncTask.execute() may be called once per instance, so each search needs a new fetcher.
    execute();
  }

  @Override
  public Future<SearchResult> getFuture() {
    return new AsyncTaskFuture<Void, Integer, SearchResult>(this);
  }
  
  private String getHostedDomain(String account) {
    String[] tokens = account.split("@");
    return tokens.length == 2 && tokens[1].contains(".") ? tokens[1] : null;
  }

  private String generateQueryUrl(String query, String domain) {
    // The domain goes into the path as is, while appendQueryParameter encodes the query values.
    Uri galUri = Uri.parse("https://www.google.com/m8/feeds/gal/" + domain + "/full");
    Uri.Builder builder = galUri.buildUpon();
    builder.appendQueryParameter("q", query);
    builder.appendQueryParameter("alt", "json");
    builder.appendQueryParameter("group", "false");
    builder.appendQueryParameter("start-index", mStartIndex);
    builder.appendQueryParameter("max-results", String.valueOf(PAGE_SIZE));
    return builder.build().toString();
  }
  
  public Intent getSearchResultsIntent(SearchResult searchResult) {
    Intent intent = new Intent(mActivity, mActivity.getClass());
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); 
    intent.setAction(ACTION_HANDLE_SEARCH_RESULTS);
    
    Contact[] contacts = null;
    // mParsedResults stays null on every failure path, so an empty array is sent then.
    if (mParsedResults != null) {
      contacts = mParsedResults.toArray(new Contact[mParsedResults.size()]);
    } else {
      contacts = new Contact[0];
    }
    
    intent.putExtra(EXTRA_QUERY, mQuery);
    intent.putExtra(EXTRA_CONTACTS, contacts);
    intent.putExtra(EXTRA_APPENDING, mAppendingToResults);
    intent.putExtra(EXTRA_SEARCH_RESULT, searchResult.toString());
    // Stays "" unless a failure or cancellation set it.
    intent.putExtra(EXTRA_OPTIONAL_FAIL_REASON, mFailReason);
    return intent;
  }
}
