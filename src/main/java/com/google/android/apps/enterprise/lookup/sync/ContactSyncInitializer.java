/*
 * Makes sure the account and its contacts group exist before contacts are written. It creates the
 * account through the delegate, then creates the group through ContactGroupHelper, each only when
 * missing. Callers run the account step first, because the group is scoped to that account name.
 */
package com.google.android.apps.enterprise.lookup.sync;

import android.accounts.Account;

import com.google.android.apps.enterprise.lookup.AccountManagerDelegate;

/**
 * Class that will check an android phone for certain conditions, like a contact group, and an
 * account. It will set these conditions up if they're missing
 *
 */
public class ContactSyncInitializer {
  private final String mHostedDomainAccountName;
  private final AccountManagerDelegate mAccountManagerDelegate;
  private final ContactGroupHelper mContactGroupHelper;

  
  public ContactSyncInitializer(String hostedDomainAccountName, AccountManagerDelegate accountManagerDelegate,
      ContactGroupHelper contactGroupHelper) {
    this.mHostedDomainAccountName = hostedDomainAccountName;
    this.mAccountManagerDelegate = accountManagerDelegate;
    this.mContactGroupHelper = contactGroupHelper;
  }

  /**
   * checks the account manager to see if the domain we're syncing with is there. If not, it adds it
   */
  public void addWhomAccountIfNotOnPhone() {
    if (!hasWhomAccount()) {
        // The type string must match the one used by ContactGroupHelper and ContactSyncer. The
        // account, its group and its raw contacts are all keyed by this name and type pair.
        Account account = new Account(mHostedDomainAccountName, "com.google.appslookup");
        mAccountManagerDelegate.addAccountExplicitly(account, "ignored_password", null);
    }
  }

  /**
   * Returns the group ID after ensuring the group exists. It can still return null if the insert
   * failed or the query finds nothing, so callers must check.
   */
  public String addWhomContactsGroupIfNotOnPhone() {
    if (!mContactGroupHelper.contactGroupExists()) {
      mContactGroupHelper.createContactGroup();
    }
    return mContactGroupHelper.getContactGroupId();
  }

  /**
   * Scans the accounts of the fixed type and requires an exact, case-sensitive match on the name.
   * An empty array yields false.
   */
  private boolean hasWhomAccount() {
    boolean result = false;
    Account[] accountsByType = mAccountManagerDelegate.getAccountsByType("com.google.appslookup");
    for (Account account : accountsByType) {
      if (account.name.equals(mHostedDomainAccountName)) {
        result = true;
        break;
      }
    }
    return result;
  }

}
