/*
 * Shows the terms-of-service layout and reports the user's choice to the starting activity through
 * the result code. The first button returns RESULT_OK and the second RESULT_CANCELED; either one
 * finishes the activity.
 */
package com.google.android.apps.enterprise.lookup;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

/**
 * Activity displaying the Terms of Service and asking for acceptance.
 */
public class TosActivity extends Activity {

  public static final String ACCEPTED_TOS_PREF = "ACCEPTED_TOS";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.tos);
    TextView text2 = (TextView)findViewById(android.R.id.text2);
    // Makes links in the second text view respond to taps.
    text2.setMovementMethod(LinkMovementMethod.getInstance());
  }

  public void onButtonClick(View v) {
    // Clicks from any other view id set no result and leave the activity open.
    switch (v.getId()) {
      case android.R.id.button1:
        setResult(RESULT_OK);
        finish();
        break;
      case android.R.id.button2:
        setResult(RESULT_CANCELED);
        finish();
        break;
    }
  }
}
