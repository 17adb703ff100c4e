/*
 * Lets the user pick up to five phone contacts from a list sectioned by letter and returns them to
 * the caller. onCreate restores earlier picks from the "data_contacts" extra, then an AsyncTask
 * runs loadContacts off the main thread. loadContacts keeps contacts flagged as having a number,
 * attaches their numbers, drops invalid ones and splits the rest into letter groups, recording
 * each letter's list position in letterPositions. Once loading ends, the letter bar scrolls
 * through letterPositions and ContactAdapter draws contactGroups with one header per group. The
 * loading flag blocks leaving until the background work is done.
 */
package com.sina.mask.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.sina.mask.R;
import com.sina.mask.data.models.ContactData;
import com.sina.mask.view.BladeView;
import com.sina.mask.view.pinnedheader.PinnedHeaderAdapter;
import com.sina.mask.view.pinnedheader.PinnedHeaderListView;
import com.sina.sinavideo.util.ui.ToastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ContactListActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    PinnedHeaderListView contactList;
    BladeView letterBar;
    View loadingView;
    View emptyView;

    /**
     * Holds one inner list per run of equal sort letters, in cursor order, with a "#" group moved
     * to the end. The background task assigns it and the adapter reads it on the main thread.
     */
    List<List<ContactData>> contactGroups;
    /**
     * Maps a section letter to the flat position of its header row, where each earlier group
     * counts its items plus one header; the letter bar uses it to scroll.
     */
    Map<String, Integer> letterPositions;
    ContactAdapter adapter;

    /**
     * Keeps the picks in the order they were chosen; contains and remove match entries with
     * ContactData.equals.
     */
    private LinkedList<ContactData> selectedContacts;

    /**
     * Set before the task starts and cleared at the end of onPostExecute; onBackPressed and
     * onDestroy both check it.
     */
    boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_list_layout);

        findViewById(R.id.imageview_left).setOnClickListener(this);
        ((TextView)findViewById(R.id.textview_title)).setText(R.string.contact_choose_title);
        TextView rightView = (TextView)findViewById(R.id.textview_right);
        rightView.setVisibility(View.VISIBLE);
        rightView.setText(R.string.contact_choose_done);
        rightView.setOnClickListener(this);

        contactList = (PinnedHeaderListView)findViewById(R.id.contact_list);
        emptyView = findViewById(R.id.contact_nothing);
        letterBar = (BladeView)findViewById(R.id.letterlistview);
        loadingView = findViewById(R.id.loading);

        selectedContacts = new LinkedList<ContactData>();
        Intent intent = getIntent();
        if (intent != null) {
            @SuppressWarnings("unchecked")
            ArrayList<ContactData> tmpContacts = (ArrayList<ContactData>)intent.getSerializableExtra("data_contacts");
            if (tmpContacts != null) {
                selectedContacts.addAll(tmpContacts);
            }
        }

        letterPositions = new HashMap<String, Integer>();

        // Set before execute so that back and Done are blocked from the very start.
        loading = true;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Runs on a worker thread; the result is null when no contact qualifies.
                contactGroups = loadContacts();
                return null;
            }

            @Override
            protected void onPreExecute() {
                loadingView.setVisibility(View.VISIBLE);
                super.onPreExecute();
            }

            protected void onPostExecute(Void result) {
                // A screen destroyed while loading, e.g. turned, has let its views go.
                if (loadingView == null) {
                    return;
                }
                loadingView.setVisibility(View.GONE);

                // Both a null result and an empty result show the empty view and leave the adapter
                // unset.
                if (contactGroups == null || contactGroups.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    letterBar.setOnLetterChangedListener(new BladeView.OnLetterChangedListener() {
                        @Override
                        public void onLetterChanged(String letter) {
                            // A letter with no recorded position leaves the list where it is.
                            Integer position = letterPositions.get(letter);
                            if (position != null) {
                                contactList.setSelection(position);
                            }
                        }
                    });
                    // The adapter is created only once contactGroups is set, because its methods
                    // index contactGroups directly.
                    adapter = new ContactAdapter(getApplicationContext());
                    contactList.setAdapter(adapter);
                    contactList.setOnItemClickListener(ContactListActivity.this);
                }

                loading = false;
            }
        }.execute();
    }

    @Override
    public void onBackPressed() {
        // The Done and back buttons also go through here, so they do nothing while loading.
        if (!loading) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (selectedContacts != null) {
            selectedContacts.clear();
            selectedContacts = null;
        }
        // If the task is still running it may assign contactGroups after this point; onPostExecute
        // then returns early because loadingView is null.
        if (contactGroups != null) {
            List<ContactData> group;
            for (int i = 0; i < contactGroups.size(); i++) {
                group = contactGroups.get(i);
                group.clear();
            }
            contactGroups.clear();
            contactGroups = null;
        }
        // The grouping in the background still fills the letter positions while loading.
        if (letterPositions != null && !loading) {
            letterPositions.clear();
            letterPositions = null;
        }
        if (adapter != null) {
            adapter.release();
            adapter = null;
        }
        contactList = null;
        loadingView = null;
        emptyView = null;

        super.onDestroy();
    }

    final List<List<ContactData>> loadContacts() {
        Cursor cursor = null;
        List<ContactData> contacts = new ArrayList<ContactData>();
        ContentResolver resolver = getContentResolver();

        try {
            // sort_key is the default. From API 20 (KITKAT_WATCH), and on release 4.4.4 of API 19,
            // phonebook_label_alt is queried and sorted on instead.
            String sortField = "sort_key";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH
                    || (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && Build.VERSION.RELEASE.equals("4.4.4"))) {
                sortField = "phonebook_label_alt";
            }
            // The projection order fixes the column indexes used below: 0 is the id, 1 the name, 2
            // the has-number flag and 3 the sort field. Rows come back ordered by that field with
            // localized collation.
            cursor = resolver.query(Contacts.CONTENT_URI,
                    new String[] { Contacts._ID,
                                   Contacts.DISPLAY_NAME,
                                   Contacts.HAS_PHONE_NUMBER,
                                   sortField }, null, null, sortField + " COLLATE LOCALIZED asc");
            int idColumn = 0;
            int displayNameColumn = 1;
            int hasNumberColumn = 2;
            int sortKeyColumn = 3;
            while(cursor.moveToNext()) {
                int hasNumber = cursor.getInt(hasNumberColumn);
                // A contact is kept only if its has-number flag is exactly 1 and its display name
                // is not null.
                if (hasNumber != 1) continue;

                String displayName = cursor.getString(displayNameColumn);
                if (displayName == null) continue;

                String contactId = cursor.getString(idColumn);

                String sortKey = cursor.getString(sortKeyColumn);
                ContactData data = new ContactData();
                data.setContactId(contactId);
                data.setName(displayName);
                data.setHasNumber(hasNumber);
                data.setSortKey(sortKey);

                contacts.add(data);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // An empty result becomes null rather than an empty list, and onPostExecute treats both
        // cases the same way.
        return contacts.size() == 0 ? null : groupContacts(contacts);
    }

    private List<List<ContactData>> groupContacts(List<ContactData> contacts) {
        List<List<ContactData>> data = new ArrayList<List<ContactData>>();
        ContentResolver resolver = getContentResolver();
        Cursor phone = null;

        try {
            int contactIdColumn = 0;
            int phoneNumberColumn = 1;
            int count = 0;
            // Queries every phone data row. For each row the contacts are scanned for a matching
            // id, so the cost grows with rows times contacts. A contact with several numbers ends
            // up with the last row's number, with spaces removed; a null number becomes an empty
            // string.
            phone = resolver.query(ContactsContract.Data.CONTENT_URI, new String[]{Phone.CONTACT_ID, Phone.NUMBER},
                                   Phone.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE + "'", null, null);
            while (phone.moveToNext()) {
                String contactId = phone.getString(contactIdColumn);
                for (ContactData contact : contacts) {
                    if (contact.getContactId().equals(contactId)) {
                        String number = phone.getString(phoneNumberColumn);
                        if (number == null) {
                            number = "";
                        }
                        contact.setPhone(number.replaceAll(" ", ""));
                        break;
                    }
                }
            }

            String oldSort = null;
            String newSort;
            String sort;
            List<ContactData> group = null;
            List<ContactData> empty = null;
            boolean hasEmpty = false;
            ContactData contact;
            int size = contacts.size();
            for (int i = 0; i < size; i++) {
                contact = contacts.get(i);
                // A contact whose phone fails checkPhoneNumber is removed in place. i steps back
                // and size is refreshed so that the next element, which shifts into slot i, is not
                // skipped.
                if (!ContactData.checkPhoneNumber(contact.getPhone())) {
                    contacts.remove(i--);
                    size = contacts.size();
                    continue;
                }
                // A group is a run of equal getSort values, so each letter gets one section only
                // if the cursor order keeps equal sorts next to each other.
                sort = contact.getSort();
                if (!sort.equals(oldSort)) {
                    newSort = sort;
                    // When a run ends, a finished "#" group is taken out of data and kept in empty
                    // without being counted. Any other finished group adds its items plus one
                    // header to count, which becomes the new letter's position. For example, A(3)
                    // then B(2) gives A at 0 and B at 0 + 3 + 1 = 4.
                    if (group != null) {
                        if (oldSort.equals("#")) {
                            // the "#" group is moved to the end of the list
                            data.remove(group);
                            empty = group;
                        } else {
                            count += group.size() + 1;
                        }
                        letterPositions.put(newSort, count);
                    } else if (newSort.equals("#")) {
                        hasEmpty = true;
                    } else if (TextUtils.isEmpty(oldSort)) {
                        letterPositions.put(newSort, count);
                    }
                    group = new ArrayList<ContactData>();
                    data.add(group);
                    oldSort = sort;
                }
                group.add(contact);
            }

            // Re-appends the "#" group last when it was taken out above. Its
            // header follows the last group's header and items: with A(3), B(2), "#" lands at 4 +
            // 2 + 1 = 7.
            if (empty != null) {
                letterPositions.put("#", count + data.get(data.size() - 1).size() + 1);
                data.add(empty);
            }
        } finally {
            if (phone != null) {
                phone.close();
            }
        }

        return data;
    }

    /**
     * Header rows are tagged with a TextView rather than a ContactViewHolder, so clicks on them
     * are ignored. The row's checkmark visibility serves as the toggle state. Checking a sixth
     * contact shows a toast about the five-contact limit and changes nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object holder = view.getTag();
        if (holder != null && holder instanceof ContactViewHolder) {
            ContactViewHolder contactHolder = (ContactViewHolder)holder;
            if (contactHolder.checkView.getVisibility() == View.VISIBLE) {
                selectedContacts.remove(contactHolder.contact);
                contactHolder.checkView.setVisibility(View.GONE);
            } else {
                if (selectedContacts.size() >= 5) {
                    ToastManager.peekInstance().show("最多只能选择5个联系人！", Toast.LENGTH_SHORT);
                } else {
                    selectedContacts.add(contactHolder.contact);
                    contactHolder.checkView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageview_left: {
                // Routed through onBackPressed like Done, so it is ignored while loading.
                onBackPressed();
                break;
            }
            case R.id.textview_right: {
                // With nothing picked, no result is set, so the caller receives the default
                // canceled result.
                if (selectedContacts.size() > 0) {
                    Intent intent = getIntent();
                    // The callers read the extra as an ArrayList.
                    intent.putExtra("data_contacts", new ArrayList<ContactData>(selectedContacts));
                    setResult(RESULT_OK, intent);
                }
                onBackPressed();
                break;
            }
        }
    }

    /**
     * Maps PinnedHeaderAdapter's section and position calls onto contactGroups: one section per
     * group, with the header showing the first contact's sort letter.
     */
    final class ContactAdapter extends PinnedHeaderAdapter {
        private LayoutInflater inflater;

        public ContactAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        private ContactData getContact(int section, int position) {
            ContactData contact = null;
            // A negative position returns null instead of indexing the group.
            if(position >= 0) {
                contact = contactGroups.get(section).get(position);
            }
            return contact;
        }

        @Override
        public int computeSectionCount() {
            return contactGroups == null ? 0 : contactGroups.size();
        }

        @Override
        public int getItemCountForSection(int section) {
            return contactGroups.get(section).size();
        }

        @Override
        public View getItemView(int section, int position, View convertView) {
            ContactViewHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.contact_list_item, null);
                holder = new ContactViewHolder();
                convertView.setTag(holder);
                holder.nameView = (TextView)convertView.findViewById(R.id.contact_name);
                holder.checkView = convertView.findViewById(R.id.contact_selected);
            } else {
                holder = (ContactViewHolder)convertView.getTag();
            }
            ContactData contact = getContact(section, position);
            holder.nameView.setText(contact.getName());
            holder.contact = contact;
            // Rows are recycled, so the checkmark is reset on every bind from selectedContacts
            // rather than kept in the view.
            holder.checkView.setVisibility(selectedContacts.contains(contact) ? View.VISIBLE : View.GONE);

            return convertView;
        }

        @Override
        public Object getItemData(int section, int position) {
            return getContact(section, position);
        }

        @Override
        public View getSectionView(int section, View convertView) {
            TextView textView;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.contact_adapter_header, null);
                textView = (TextView)convertView.findViewById(R.id.contact_adapter_header_text);
                convertView.setTag(textView);
            } else {
                textView = (TextView)convertView.getTag();
            }
            textView.setText(contactGroups.get(section).get(0).getSort());

            return convertView;
        }

        /**
         * Drops the inflater when the activity is destroyed; after this, the adapter can no longer
         * create new views.
         */
        public final void release() {
            inflater = null;
        }

    }

    /**
     * Set as the tag of each contact row; onItemClick reads the bound contact and its checkmark
     * view from it.
     */
    final static class ContactViewHolder {
        ContactData contact;
        TextView nameView;
        View checkView;
    }

}
