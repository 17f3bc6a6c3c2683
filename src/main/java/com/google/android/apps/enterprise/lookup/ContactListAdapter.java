/*
 * Backs the contact list with a List of Contact rows, binding each row's full name and title into
 * a row view through a holder kept in the view's tag. refreshContents swaps in a whole new list
 * and notifies the list view to redraw; nothing here edits the list in place.
 */
package com.google.android.apps.enterprise.lookup;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.android.apps.enterprise.lookup.model.Contact;

import java.util.List;

/**
 * A list adapter that displays contacts from a list of {@link Contact}s.
 */
public class ContactListAdapter extends BaseAdapter {
  private List<Contact> mContacts;
  private final LayoutInflater mInflater;

  public ContactListAdapter(LayoutInflater inflater, List<Contact> contacts) {
    mContacts = contacts;
    mInflater = inflater;
  }

  @Override
  public int getCount() {
    return mContacts.size();
  }

  @Override
  public Object getItem(int position) {
    return mContacts.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The contact's row id, not its position, becomes the list item id, which the activity uses to
    // reload the contact from its database.
    return mContacts.get(position).getRowId();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View contactView;
    ContactViewHolder contactViewHolder;
    // Reuse a recycled row view when possible instead of inflating a new one for every row.
    if (null == convertView) {
      contactView = mInflater.inflate(R.layout.contact_list_row, null);
      contactViewHolder = new ContactViewHolder();
      contactViewHolder.fullName = (TextView) contactView.findViewById(R.id.fullname);
      contactViewHolder.title = (TextView) contactView.findViewById(R.id.title);
      // Storing the holder in the tag lets recycled views skip the findViewById lookups.
      contactView.setTag(contactViewHolder);
    } else {
      contactView = convertView;
      contactViewHolder = (ContactViewHolder) contactView.getTag();
    }

    Contact contact = mContacts.get(position);

    contactViewHolder.fullName.setText(contact.getFullName());
    contactViewHolder.title.setText(contact.getTitle());

    return contactView;
  }

  public void refreshContents(List<Contact> contacts) {
    // The adapter keeps the caller's list reference as given, so the caller supplies a new list
    // for each refresh.
    mContacts = contacts;
    notifyDataSetChanged();
  }

  private static class ContactViewHolder {
    TextView fullName;
    TextView title;
  }
}
