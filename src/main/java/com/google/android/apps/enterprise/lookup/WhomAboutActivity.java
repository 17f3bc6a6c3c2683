/*
 * Shows an about screen as a two-row list: the app's version name and a terms-of-service entry.
 * VersionAdapter builds both rows from the same item layout and picks the row text by position.
 * The activity opens the terms link in a viewer when the terms row is tapped. The two index
 * constants tie the adapter's rows to the click handling, so they must stay in step with getCount.
 */
package com.google.android.apps.enterprise.lookup;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class WhomAboutActivity extends WhomListActivity {
  public static final String PREF_ACTIVE_ACCOUNT = "active_account";
  /**
   * Row positions shared by getView and onListItemClick; changing one without the other shows one
   * row but acts on another.
   */
  private static final int TOS_LIST_INDEX = 1;
  private static final int VERSION_LIST_INDEX = 0;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.about);
    setListAdapter(new VersionAdapter(getLayoutInflater()));
  }

  /** @return the version name or the R.string.unknown text if not found */
  private String getVersionName() {
    String thisPackageName = getPackageName();
    PackageManager pm = getPackageManager();
    PackageInfo packageInfo;
    try {
      // Looks up this app's own package; if the lookup fails, the unknown string is shown instead.
      packageInfo = pm.getPackageInfo(thisPackageName, 0 /*flags*/);
    } catch (NameNotFoundException e) {
      return getString(R.string.unknown);
    }
    return packageInfo.versionName;
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    // Only the terms row reacts; tapping the version row does nothing.
    if (position == TOS_LIST_INDEX) {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.terms_of_service_link))));
    }
  }

  private class VersionAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;

    public VersionAdapter(LayoutInflater inflater) {
      mInflater = inflater;
    }

    @Override
    public int getCount() {
      // Fixed at two, one row per index constant.
      return 2;
    }

    @Override
    public Object getItem(int position) {
      // Rows have no data object, so any code that asks for one gets an exception.
      throw new UnsupportedOperationException();
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View result;
      PreferenceViewHolder holder;
      // Only a fresh view is inflated and gets its two text views cached in a holder; a recycled
      // view reuses its tag, which assumes every view passed back was built here.
      if (convertView == null) {
        result = mInflater.inflate(R.layout.about_item, null);
        holder = new PreferenceViewHolder();
        holder.majorText = (TextView)result.findViewById(R.id.major_text);
        holder.minorText = (TextView)result.findViewById(R.id.minor_text);
        result.setTag(holder);
      } else {
        result = convertView;
        holder = (PreferenceViewHolder) result.getTag();
      }
      switch (position) {
      case VERSION_LIST_INDEX:
        holder.majorText.setText(R.string.pref_title_version);
        holder.minorText.setText(getVersionName());
        break;
      case TOS_LIST_INDEX:
        holder.majorText.setText(R.string.terms_of_service_title);
        holder.minorText.setText(R.string.terms_of_service_link);
      }
      return result;
    }

    private class PreferenceViewHolder {
      TextView majorText;
      TextView minorText;
    }
  }
}
