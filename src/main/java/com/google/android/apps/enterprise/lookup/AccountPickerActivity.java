package com.google.android.apps.enterprise.lookup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import java.util.List;

/**
 * Displays a list of accounts on this device and allows the user to choose the one that should be
 * used when authenticating to the directory server.
 */
public class AccountPickerActivity extends WhomListActivity {
  
  private AccountPickerAdapter mAdapter;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.account_picker);
  }
  
  @Override
  protected void onStart() {
    // The adapter is rebuilt on every start, so accounts added through addAccount while this
    // screen was hidden appear in the list.
    super.onStart();
    
    DebugLog.log(this, "Accounts: " + mAuthenticator.getPotentialAccountNames());
    // When no account has been chosen, the none_selected text stands in as the active name. It
    // matches no row, so nothing is checked.
    mAdapter = new AccountPickerAdapter(mAuthenticator.getPotentialAccountNames(),
          mSharedPrefs.getString(WhomAboutActivity.PREF_ACTIVE_ACCOUNT, getString(
              R.string.none_selected)), getLayoutInflater());
    setListAdapter(mAdapter);
  }

  @Override
  protected void onAccountSelectionNeeded() {
    // Do nothing, we are already in account selection.
  }
 
  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    // Change the active account.
    String newAccountName = ((CheckedTextView)v.findViewById(android.R.id.text1)).getText()
        .toString();
    // The name is read from the row's text, so it equals the account name exactly as the adapter
    // displayed it.
    changeActiveAccount(newAccountName);
    mAdapter.setActiveAccountName(newAccountName);
    
    // Register that changes have been made to credentials and trigger getAuthToken to force
    // regeneration of credentials using the new account.
    mAuthenticator.invalidateCredentials();
    mAuthenticator.getAuthToken(false, this);
    finish();
  }
  
  /**
   * The View argument lets this method be bound as a click handler. Its value is ignored.
   */
  public void addAccount(@SuppressWarnings("unused") View unused) {
    mAuthenticator.addAccount(this);
  }
  
  public void changeActiveAccount(String newAccount) {
    String oldAccount = mSharedPrefs.getString(WhomAboutActivity.PREF_ACTIVE_ACCOUNT, null);
    mSharedPrefs.edit().putString(WhomAboutActivity.PREF_ACTIVE_ACCOUNT, newAccount).commit();
    // The first choice, with no previous value, does not raise ACCOUNT_CHANGED. The
    // deleted-account marker counts as a previous value, so picking any account after a deletion
    // does raise it.
    if (oldAccount != null && !oldAccount.equals(newAccount)) {
      DebugLog.log(this, "Setting account changed marker=true");
      mSharedPrefs.edit().putBoolean(ContactListActivity.ACCOUNT_CHANGED_PREF, true).commit();
    }
  }
  
  /**
   * Backs the ListActivity with one checkable row per account.
   */
  private class AccountPickerAdapter extends BaseAdapter {
    private final List<String> mAccountNames;
    private String mActiveAccountName;
    
    private final LayoutInflater mInflater;
    
    /**
     * Initializes the AccountPickerAdapter for this activity.
     * @param accountNames The list of string names that describe the accounts that will be
     *        shown in this adapter
     * @param activeAccountName The name of the active account, which is the one that should
     *        appear checked in the list
     * @param inflater Creates Views that the adapter should generate for each position
     */
    public AccountPickerAdapter(List<String> accountNames, String activeAccountName,
        LayoutInflater inflater) {
      this.mAccountNames = accountNames;
      this.mActiveAccountName = activeAccountName;
      this.mInflater = inflater;
    }
    
    @Override
    public int getCount() {
      return mAccountNames.size();
    }

    @Override
    public Object getItem(int position) {
      return mAccountNames.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view = mInflater.inflate(R.layout.account_picker_item, null);
      CheckedTextView textView = (CheckedTextView)view.findViewById(android.R.id.text1);
      String accountName = mAccountNames.get(position);
      textView.setText(accountName);
      // mActiveAccountName must not be null here. The default passed in from onStart keeps it
      // non-null when the preference is unset.
      textView.setChecked(mActiveAccountName.equals(accountName));
      return view;
    }
    
    public void setActiveAccountName(String accountName) {
      mActiveAccountName = accountName;
      notifyDataSetChanged();
    }
  }
}
