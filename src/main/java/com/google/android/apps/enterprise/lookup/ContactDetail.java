package com.google.android.apps.enterprise.lookup;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * An object used by {@link ContactDetailsActivity} to display a label value and
 * action icon for a specific detail of a particular contact. For example, a phone number.
 */
public class ContactDetail {

  private final ContactDetailsActivity mActivity;

  private final LayoutInflater mInflater;

  private final String mLabelText;

  private final String mAddressText;

  private final CommIntentFactory.CommType mCommType;

  private final CommIntentFactory.CommType mSecondaryCommType;

  // Populated during inflation.
  private View mContainerView;

  private TextView mLabelView;

  private TextView mAddressView;

  private ImageView mActionIcon;

  private View mDividerView;

  private ImageView mSecondaryActionIcon;

  /**
   * Holds only the primary action's listener. The secondary icon's listener is not kept, so
   * fireOnClick never triggers it.
   */
  private View.OnClickListener mClickListener;

  public ContactDetail(ContactDetailsActivity activity, LayoutInflater inflater, String label,
      String address, CommIntentFactory.CommType commType,
      CommIntentFactory.CommType secondaryCommType) {
    this.mActivity = activity;
    this.mInflater = inflater;
    this.mLabelText = label;
    this.mAddressText = address;
    this.mCommType = commType;
    this.mSecondaryCommType = secondaryCommType;
  }

  /**
   * Prepares the ContactDetail for user interaction and positions the label and
   * value in their respective UI components and associates an onclick listener
   * with the action buttons.
   *
   * @return this object inflated and ready for use.
   */
  public ContactDetail inflate() {
    // Each call inflates a new view hierarchy and replaces these fields. Callers should add the
    // container returned by the latest call.
    mContainerView = mInflater.inflate(R.layout.contact_details_item, null);
    mLabelView = (TextView) mContainerView.findViewById(android.R.id.text1);
    mAddressView = (TextView) mContainerView.findViewById(android.R.id.text2);
    mActionIcon = (ImageView) mContainerView.findViewById(R.id.action_icon);
    mDividerView = mContainerView.findViewById(R.id.divider);
    mSecondaryActionIcon = (ImageView) mContainerView.findViewById(R.id.secondary_action_icon);

    // Initialize the ListItem with values from this object
    mLabelView.setText(mLabelText);
    mAddressView.setText(mAddressText);
    // Without a primary comm type the icon is removed from layout and mClickListener stays null.
    if (mCommType != null) {
      mActionIcon.setVisibility(View.VISIBLE);
      mActionIcon.setImageResource(mCommType.actionIconResourceId());
      mClickListener = CommIntentFactory.getClickListener(mActivity, mAddressText, mCommType);
      mActionIcon.setOnClickListener(mClickListener);
    } else {
      mActionIcon.setVisibility(View.GONE);
    }

    // The divider is shown only together with the secondary icon.
    if (mSecondaryCommType != null) {
      mDividerView.setVisibility(View.VISIBLE);
      mSecondaryActionIcon.setVisibility(View.VISIBLE);
      mSecondaryActionIcon.setImageResource(mSecondaryCommType.actionIconResourceId());
      mSecondaryActionIcon.setOnClickListener(CommIntentFactory.getClickListener(mActivity,
          mAddressText, mSecondaryCommType));
    } else {
      mDividerView.setVisibility(View.GONE);
      mSecondaryActionIcon.setVisibility(View.GONE);
    }
    return this;
  }

  /**
   * Provides access to the container that should be added to the main contact details layout.
   */
  public View getContainerView() {
    // Null until inflate() has been called.
    return mContainerView;
  }

  /**
   * The address represented by this detail.
   */
  public String getDetailValue() {
    return mAddressText;
  }

  public void fireOnClick(View v) {
    // Send an intent that corresponds to this ListItem.
    if (null != mClickListener) {
      // Does nothing when no primary comm type was given or inflate() has not run.
      mClickListener.onClick(v);
    }
  }
}
