/*
 * Gives each caller of get a WhomHttpClient backed by one freshly made Apache DefaultHttpClient,
 * whose execute passes the request through unchanged.
 */
package com.google.android.apps.enterprise.lookup.net;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Hands out the HTTP clients that the fetchers use.
 */
public class WhomHttpClientFactory {

  /** @return a client that executes each request with its own Apache HTTP client */
  public WhomHttpClient get() {
    // One client is made per get call, not per request, so every execute on the returned wrapper
    // reuses it.
    final DefaultHttpClient client = new DefaultHttpClient();
    return new WhomHttpClient() {
      @Override
      public HttpResponse execute(HttpUriRequest request) throws IOException {
        // Exceptions and the response come straight from the Apache client; nothing is retried or
        // wrapped.
        return client.execute(request);
      }
    };
  }
}
