/*
 * Loads one contact's photo in the background and drives the photo frame, retry button and spinner
 * around it. doInBackground sends an authenticated GET for the photo URL and leaves a bitmap in
 * mFetchedPhoto. onPostExecute, also reached from onCancelled with false, shows either that bitmap
 * or an alert icon with the retry button. A missing URL or a 404 yields the bundled placeholder
 * and counts as success.
 */
package com.google.android.apps.enterprise.lookup.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.google.android.apps.enterprise.lookup.ContactDetailsActivity;
import com.google.android.apps.enterprise.lookup.DebugLog;
import com.google.android.apps.enterprise.lookup.GalAuthenticator;
import com.google.android.apps.enterprise.lookup.R;
import com.google.android.apps.enterprise.lookup.WhomApplication;
import com.google.android.apps.enterprise.lookup.model.Contact;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Future;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;

public class PhotoFetcher extends AsyncTask<Void, Void, Boolean> 
    implements BackgroundTask<Boolean> {
  private final Contact mContact;
  private final ContactDetailsActivity mContactDetailsActivity;
  
  // The image frame view and child views (containers are set invisible)
  private final ImageView mPhotoFrame;
  /**
   * Shown only after a failed or cancelled fetch.
   */
  private final View mRetryButton;
  private final View mProgressSpinner;

  // Semi-transient variables used to insure proper cleanup on abort 
  private HttpGet mHttpGetRequest;
  /**
   * Response to the current request, read only within doInBackground.
   */
  private HttpResponse mHttpResponse;

  // The following variables are written into
  // in doInBackground, and read after task has complete.  This
  // policy insures good cross thread memory synchronization as
  // enforced by AsyncTask.
  private Bitmap mFetchedPhoto;

  /**
   * Looks up the three views once, so the activity's layout must already be set when the fetcher
   * is built.
   */
  public PhotoFetcher(Contact contact, ContactDetailsActivity contactDetailsActivity) {
    this.mContact = contact;
    this.mContactDetailsActivity = contactDetailsActivity;
    mPhotoFrame = (ImageView) mContactDetailsActivity.findViewById(R.id.photo);
    mRetryButton = mContactDetailsActivity.findViewById(R.id.retry_photo_button);
    mProgressSpinner = mContactDetailsActivity.findViewById(R.id.photo_progress_bar);
  }

  @Override
  public Future<Boolean> getFuture() { 
    // Each call makes a new wrapper, but all of them delegate to this same task.
    return new AsyncTaskFuture<Void, Void, Boolean>(this);  
  }

  @Override
  public void start() {
    // An AsyncTask runs only once, so a retry needs a new PhotoFetcher.
    this.execute();
  }

  @Override
  protected void onPreExecute() {
    // Runs on the UI thread before doInBackground, hiding the frame and retry button while the
    // spinner shows.
    mPhotoFrame.setVisibility(View.INVISIBLE);
    mRetryButton.setVisibility(View.INVISIBLE);
    mProgressSpinner.setVisibility(View.VISIBLE);
  }

  @Override 
  protected Boolean doInBackground(Void... voids) {
    GalAuthenticator galAuthenticator = 
        WhomApplication.getAuthenticator(mContactDetailsActivity);
    
    // Returning false here makes onPostExecute show the alert icon and retry button.
    if (galAuthenticator == null) {
      DebugLog.log(this, "fail: Could not get GalAuthenticator");
      return false;
    }
    
    WhomHttpClient client = WhomApplication.getHttpClientFactory().get();
    String photoUrl = mContact.getPhotoUrl();
    HttpEntity entity = null;
    
    // No photo URL is not an error: the placeholder is decoded here, off the UI thread, and shown
    // as a success.
    if (photoUrl == null) {
      displayPhotoMissingImage();
      return true;
    } 
    
    try {
      // Stored in a field so onCancelled can abort the request while it is in flight.
      mHttpGetRequest = new HttpGet(photoUrl);
      galAuthenticator.addGalAuthHeader(mHttpGetRequest, mContactDetailsActivity); 
      mHttpResponse = client.execute(mHttpGetRequest);
      entity = mHttpResponse.getEntity();

      int responseCode = mHttpResponse.getStatusLine().getStatusCode();

      switch (responseCode) {
        case HttpStatus.SC_OK:
          mFetchedPhoto = 
              BitmapFactory.decodeStream(mHttpResponse.getEntity().getContent());
          return true;
        // A 404 is handled like a missing URL: placeholder, success.
        case HttpStatus.SC_NOT_FOUND:
          displayPhotoMissingImage();
          return true;
        default:
          DebugLog.log(this, "Unexpected response for image fetch: " 
              + mHttpResponse.getStatusLine().getReasonPhrase());
          return false;
      }
    } catch (ClientProtocolException exception) {
      DebugLog.log(this, exception.toString());
      return false;
    } catch (IOException exception) {
      DebugLog.log(this, exception.toString());
      return false;
    } finally {
      // consumeContent releases the response body; because this return sits in finally, a failure
      // here replaces any earlier result, turning even a successful fetch into false.
      try {
        if (entity != null) {
          entity.consumeContent();  
        }
      } catch (IOException e) {
        DebugLog.log(this, 
            "Exception consuming http response content: " + e.toString());
        return false;
      }
    }
  }
  
  @Override
  protected void onCancelled() {
    DebugLog.log(this, "Cancelling photo fetcher task");
    if (mHttpGetRequest != null) {
      mHttpGetRequest.abort();
    }
    // Reuses the failure path so a cancelled fetch also hides the spinner and offers retry.
    onPostExecute(false);
  }

  @Override
  protected void onPostExecute(Boolean success) {
    mProgressSpinner.setVisibility(View.INVISIBLE);
    mPhotoFrame.setVisibility(View.VISIBLE);
    // On success mFetchedPhoto holds either the downloaded image or the placeholder.
    if (success) {
      mPhotoFrame.setImageBitmap(mFetchedPhoto);
    } else {
      mPhotoFrame.setImageResource(android.R.drawable.ic_dialog_alert);
      mRetryButton.setVisibility(View.VISIBLE);
    }
  }

  /**
   * A failure to close the raw resource is only logged; mFetchedPhoto is already set by then.
   */
  private void displayPhotoMissingImage() {
    try (InputStream placeholder =
        mContactDetailsActivity.getResources().openRawResource(R.drawable.photo_missing)) {
      mFetchedPhoto = BitmapFactory.decodeStream(placeholder);
    } catch (IOException e) {
      DebugLog.log(this, "could not close the placeholder: " + e);
    }
  }
}
