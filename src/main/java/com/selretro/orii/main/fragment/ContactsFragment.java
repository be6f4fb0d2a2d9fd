/*
 * Shows the saved contacts in a swipeable list and keeps that list in step with the database and
 * with the app-wide contact selection mode. onViewCreated builds the list from the stored sender
 * ids, registers the fragment for mode changes and applies the current mode. The add action opens
 * the system contact picker, and onActivityResult turns the picked phone row into a new Contact.
 * Both adding and swiping rewrite the stored id list from the adapter's contacts. The options menu
 * reference is kept so onSelectionModeChanged can show or hide its first item after the menu
 * exists.
 */
package com.selretro.orii.main.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.selretro.orii.Constants;
import com.selretro.orii.R;
import com.selretro.orii.main.ContactRecyclerViewAdapter;
import com.selretro.orii.manager.AppManager;
import com.selretro.orii.model.Contact;

import java.util.ArrayList;

public class ContactsFragment extends BaseFragment implements Contact.OnSelectionModeChangedListener {

    private static final String TAG = "ContactsFragment";

    /**
     * Found in onViewCreated but not read anywhere else in this class.
     */
    private RadioGroup mSelectionModeRadioGroup;

    private RecyclerView mRecyclerView;
    private ContactRecyclerViewAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * Stays null until onCreateOptionsMenu runs, which is why onSelectionModeChanged checks it
     * before touching the menu.
     */
    private Menu menu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().setTitle(getString(R.string.title_fragment_contacts));
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contacts, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(TAG, "onCreateOptionsMenu");
        inflater.inflate(R.menu.menu_fragment_contacts, menu);
        // Kept for later mode changes, which arrive through onSelectionModeChanged instead of
        // rebuilding the menu.
        this.menu = menu;
        // The first menu item is shown only in NOTIFICATIONS_FROM_SELECTED, matching what
        // onSelectionModeChanged does when the mode changes later.
        switch (AppManager.getInstance().getContactSelectionMode()) {
            case NOTIFICATIONS_FROM_ALL:
                menu.getItem(0).setVisible(false);
                break;
            case NOTIFICATIONS_FROM_CONTACTS:
                menu.getItem(0).setVisible(false);
                break;
            case NOTIFICATIONS_FROM_SELECTED:
                menu.getItem(0).setVisible(true);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected");
        int id = item.getItemId();
        if (id != R.id.action_add) {
            return super.onOptionsItemSelected(item);
        }
        // The picker's answer comes back in onActivityResult under Constants.REQUEST_PICK_CONTACT.
        pickContacts();
        return true;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSelectionModeRadioGroup = (RadioGroup) view.findViewById(R.id.selection_mode_radio_group);

        // Registered before the initial mode is applied at the end of this method, so later
        // changes reach this fragment too.
        AppManager.getInstance().setOnSelectionModeChangedListener(this);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.contact_recycler_view);

        final int itemOffset = getResources().getDimensionPixelSize(R.dimen.recycler_view_decoration);
        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Adds a bottom gap to every row except the last one. With 5 items, positions 0 to
                // 3 get the gap and position 4 does not.
                if (parent.getChildAdapterPosition(view) != state.getItemCount() - 1) {
                    outRect.set(0, 0, 0, itemOffset);
                }
            }
        });

        // Both branches build the same vertical layout manager and differ only in the context they
        // pass.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            mLayoutManager = new LinearLayoutManager(getContext());
        } else {
            mLayoutManager = new LinearLayoutManager(getActivity());
        }
        mRecyclerView.setLayoutManager(mLayoutManager);

        // A null result means nothing is stored yet, and the adapter then starts with an empty
        // contact list.
        int[] contactIds = AppManager.getDatabase().getContactList();

        ArrayList<Contact> contacts = new ArrayList<>();
        if (contactIds != null) {
            for (int i = 0; i < contactIds.length; i++) {
                Contact contact = AppManager.getDatabase().getContact(contactIds[i]);
                Log.d(TAG, "Contact: " + contact);
                // Contacts with no sender name are left out of the list but stay in the stored id
                // list until it is rewritten.
                if (contact.getSenderName() != null) {
                    contacts.add(contact);
                }
            }
        }

        mAdapter = new ContactRecyclerViewAdapter(contacts);
        mRecyclerView.setAdapter(mAdapter);

        // Position 0 is a header and cannot be swiped away
        ItemTouchHelper touchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                if (viewHolder.getAdapterPosition() == 0) {
                    return makeMovementFlags(0, 0);
                }
                return makeMovementFlags(0, ItemTouchHelper.START | ItemTouchHelper.END);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                int position = viewHolder.getAdapterPosition();
                Log.d(TAG, "Removed 1 contact, position=" + position);
                // The adapter position is shifted down by one to index the contact list, because
                // the header occupies position 0. A swipe on position 3 removes contacts.get(2).
                mAdapter.getContacts().remove(position - 1);
                mAdapter.notifyItemRemoved(position);
                // The stored id list is rebuilt from the remaining contacts in their current
                // order, so the database matches what the user sees.
                ArrayList<String> contactStrings = new ArrayList<>();
                for (Contact contact : mAdapter.getContacts()) {
                    contactStrings.add(String.valueOf(contact.getSenderId()));
                }
                AppManager.getDatabase().updateContactList(contactStrings);
                Toast.makeText(getActivity(), R.string.contact_removed_one, Toast.LENGTH_SHORT).show();
            }
        });
        touchHelper.attachToRecyclerView(mRecyclerView);

        Log.d(TAG, "onSelectionModeChanged");
        onSelectionModeChanged(AppManager.getInstance().getContactSelectionMode());
    }

    private void pickContacts() {
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(contactPickerIntent, Constants.REQUEST_PICK_CONTACT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or another request code does nothing.
        if (requestCode == Constants.REQUEST_PICK_CONTACT && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();

            String id = "";
            String name = "";
            String number = "";

            // The picked contact's URI has a single row, which holds the phone-number flag and the
            // contact id used to look up its phone rows.
            Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
            cursor.moveToFirst();

            String hasNumber = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.HAS_PHONE_NUMBER));
            String contactId = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));

            // HAS_PHONE_NUMBER comes back as the string "1" when the contact has at least one
            // number. Any other value shows a toast and adds nothing.
            if (hasNumber.equals("1")) {
                Cursor numbers = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);
                // When a contact has several phone rows, each pass overwrites the values, so only
                // the last row's id, name and number remain.
                while (numbers.moveToNext()) {
                    id = numbers.getString(numbers.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                    name = numbers.getString(numbers.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    number = numbers.getString(numbers.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    // Strips dashes, brackets and spaces. For example, "(555) 123-4567" becomes
                    // "5551234567".
                    number = number.replaceAll("[-() ]", "");
                }
                numbers.close();

                // check id
                ArrayList<Contact> contacts = mAdapter.getContacts();
                boolean isFound = false;
                for (Contact contact : contacts) {
                    // The phone row id, parsed as an int, serves as the sender id. A contact whose
                    // id is already present is not added twice.
                    if (contact.getSenderId() == Integer.parseInt(id)) {
                        isFound = true;
                        break;
                    }
                }
                if (!isFound) {
                    // A new contact is created with the phone row's display name and zeros for its
                    // other two values.
                    Contact contact = new Contact(Integer.parseInt(id), name, 0, 0);
                    mAdapter.getContacts().add(contact);
                    // Stored now, as its row may never be bound before onViewCreated reads it back.
                    AppManager.getDatabase().insertOrUpdateContact(contact);
                    // notifyDataSetChanged redraws every row, including the header.
                    mAdapter.notifyDataSetChanged();
                    // The ids are rebuilt from the contacts list after the new contact has been
                    // appended, and the result replaces the stored order.
                    ArrayList<String> contactStrings = new ArrayList<>();
                    for (Contact c : contacts) {
                        contactStrings.add(String.valueOf(c.getSenderId()));
                    }
                    AppManager.getDatabase().updateContactList(contactStrings);
                }
            } else {
                Toast.makeText(getActivity(), R.string.contact_no_phone_number, Toast.LENGTH_LONG).show();
            }

            cursor.close();

        }
    }

    @Override
    public void onSelectionModeChanged(Contact.ContactsSelectionMode selectionMode) {
        switch (selectionMode) {
            case NOTIFICATIONS_FROM_ALL:
                if (menu != null) {
                    menu.getItem(0).setVisible(false);
                }
                // Starts at child index 1, so the first attached row keeps its visibility. When
                // the list is scrolled to the top, that row is the header. Only rows currently
                // attached are changed, and rows bound later keep whatever visibility their
                // adapter gives them.
                for (int i = 1; i < mRecyclerView.getChildCount(); i++) {
                    mRecyclerView.getChildAt(i).setVisibility(View.INVISIBLE);
                }
                break;
            case NOTIFICATIONS_FROM_CONTACTS:
                if (menu != null) {
                    menu.getItem(0).setVisible(false);
                }
                for (int i = 1; i < mRecyclerView.getChildCount(); i++) {
                    mRecyclerView.getChildAt(i).setVisibility(View.INVISIBLE);
                }
                break;
            case NOTIFICATIONS_FROM_SELECTED:
                if (menu != null) {
                    menu.getItem(0).setVisible(true);
                }
                for (int i = 1; i < mRecyclerView.getChildCount(); i++) {
                    mRecyclerView.getChildAt(i).setVisibility(View.VISIBLE);
                }
                break;
        }
    }
}
