package com.google.android.apps.enterprise.lookup;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Helps to construct an intent for initiating a comm.
 */
public class CommIntentFactory {

  /**
   * Returns an OnClickListener that will trigger an activity to perform the specified comm type
   * with the specified destination info (for example, a phone number or email address)
   */
  public static View.OnClickListener getClickListener(final ContactDetailsActivity activity,
      final String address, final CommType commType) {
    return new View.OnClickListener() {

      @Override
      public void onClick(@SuppressWarnings("unused") View ignored) {
        // A detail without an address or comm type produces a click that does nothing.
        if (address != null && commType != null) {
          activity.startActivity(getIntent(address, commType));
        }
      }
    };
  }

  /**
   * Returns an intent for executing the specified CommType.
   *
   * @param info Destination address info like a phone number, email address, etc.
   */
  public static Intent getIntent(String info, CommType commType) {
    // The opaque part is passed already encoded, so Uri.Builder does not encode it a second time,
    // and the '?' in map URIs stays literal.
    Intent intent = new Intent(commType.getIntentAction(), new Uri.Builder()
        .scheme(commType.getIntentScheme())
        .encodedOpaquePart(getEncodedOpaquePart(info, commType))
        .build());
    // Only IM sets a category. Other types resolve on action and scheme alone.
    if (commType.getIntentCategory() != null) {
      intent.addCategory(commType.getIntentCategory());
    }
    // Viewing another contact reuses the activity if it is already at the top of the stack.
    if (commType.equals(CommType.WHOM_VIEW)) {
      intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }
    return intent;
  }

  /**
   * Converts the destination string into a string of the correct format for encoding in the
   * opaque part of the intent.
   */
  private static String getEncodedOpaquePart(String info, CommType commType) {
    String encodedOpaquePart;
    switch (commType) {
      case MAP:
        // Coordinates 0,0 with a q parameter ask a maps app to search for the text. For example,
        // "1 Main St" gives "geo:0,0?q=1%20Main%20St".
        encodedOpaquePart = "0,0?q=" + Uri.encode(info);
        break;
      default:
        // For example, DIAL with "555 1234" yields "tel:555%201234".
        encodedOpaquePart = Uri.encode(info);
    }
    return encodedOpaquePart;
  }

  /**
   * Indicates the specific type of comm that is being initiated. Contains information about the
   * icon to display for that communication and the android intent to create to fire the comm.
   */
  enum CommType {
    /**
     * Arguments are the icon resource, URI scheme, intent action and an optional category, null
     * for none.
     */
    DIAL(R.drawable.call_contact, "tel", Intent.ACTION_DIAL, null),
    SMS(R.drawable.sms_contact, "sms", Intent.ACTION_SENDTO, null),
    EMAIL(android.R.drawable.sym_action_email, "mailto", Intent.ACTION_SENDTO, null),
    IM(android.R.drawable.sym_action_chat, "im", Intent.ACTION_SENDTO, "com.android.im.category.GTALK"),
    MAP(R.drawable.map_marker, "geo", Intent.ACTION_VIEW, null),
    WHOM_VIEW(R.drawable.ic_btn_search_light, "googleappslookup", Intent.ACTION_VIEW, null);

    /**
     * The resource ID of the icon that represents this comm type. Used when presenting user
     * interface on which the user can select this particular type of comm.
     */
    private final int mActionIconResourceId;

    /**
     * The scheme part of the URI for this intent (for example: "tel").
     */
    private final String mIntentScheme;

    /**
     * The Android intent action type to create when generating an intent for this comm type
     */
    private final String mIntentAction;


    /**
     * The intent category to add for this comm type, or null if none is needed.
     */
    private final String mIntentCategory;

    CommType(int actionIconResourceId, String intentScheme, String intentAction,
        String intentCategory) {
      this.mActionIconResourceId = actionIconResourceId;
      this.mIntentScheme = intentScheme;
      this.mIntentAction = intentAction;
      this.mIntentCategory = intentCategory;
    }

    /**
     * Provides access to the resource ID of the icon corresponding to this type.
     */
    public int actionIconResourceId() {
      return mActionIconResourceId;
    }

    public String getIntentScheme() {
      return mIntentScheme;
    }

    public String getIntentAction() {
      return mIntentAction;
    }

    public String getIntentCategory() {
      return mIntentCategory;
    }
  }
}
