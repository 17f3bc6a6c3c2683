/*
 * Single-method HTTP client abstraction through which the fetchers send their authenticated GET
 * requests.
 */
package com.google.android.apps.enterprise.lookup.net;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpUriRequest;

public interface WhomHttpClient {
  HttpResponse execute(HttpUriRequest request)   
      throws IOException, ClientProtocolException;
}
