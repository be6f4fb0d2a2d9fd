/*
 * Drives a list of contacts shown under one header row that picks which contacts notifications
 * come from. Position 0 is the header and every later position p shows the contact at p - 1, so
 * the item count is the contact count plus one. The header reads and writes the selection mode
 * through the shared AppManager. Each contact row cycles its background color and vibration level
 * on taps and stores every change in the database straight away. Rows are visible only in the
 * selected-contacts mode.
 */
package com.selretro.orii.main;

import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selretro.orii.MainApplication;
import com.selretro.orii.R;
import com.selretro.orii.manager.AppManager;
import com.selretro.orii.model.Contact;

import java.util.ArrayList;

public class ContactRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "ContactViewAdapter";

    /**
     * The ordinals of this enum are the view type ids passed between getItemViewType and
     * onCreateViewHolder.
     */
    private enum ITEM_VIEW_TYPE {
        HEADER,
        ITEM
    }

    private final AppManager appManager;
    /**
     * Held as passed in, not copied; getContacts returns this same list.
     */
    private final ArrayList<Contact> mContacts;

    public ContactRecyclerViewAdapter(ArrayList<Contact> items) {
        mContacts = items;
        appManager = AppManager.getInstance();
    }

    public ArrayList<Contact> getContacts() {
        return mContacts;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return ITEM_VIEW_TYPE.HEADER.ordinal();
        }

        return ITEM_VIEW_TYPE.ITEM.ordinal();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ITEM_VIEW_TYPE.HEADER.ordinal()) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.contact_notify_mode_selection_view, parent, false);

            return new HeaderViewHolder(view);
        }

        if (viewType == ITEM_VIEW_TYPE.ITEM.ordinal()) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.contact_item_view, parent, false);

            return new ItemViewHolder(view);
        }

        return new ItemViewHolder(null);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position == 0) {
            final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

            final Contact.ContactsSelectionMode mode = appManager.getContactSelectionMode();

            // Fallback option for a mode that matches none of the cases below.
            int defaultOption = R.id.selection_mode_1;

                switch (mode) {
                    case NOTIFICATIONS_FROM_ALL:
                        defaultOption = R.id.selection_mode_1;
                        break;
                    case NOTIFICATIONS_FROM_CONTACTS:
                        defaultOption = R.id.selection_mode_2;
                        break;
                    case NOTIFICATIONS_FROM_SELECTED:
                        defaultOption = R.id.selection_mode_3;
                        break;
                }

            // The option is checked before the listener is set, so on the first bind restoring the
            // saved option does not write the mode back or refresh the rows.
            headerHolder.selectionModeRadio.check(defaultOption);

            headerHolder.selectionModeRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    switch (checkedId) {
                        case R.id.selection_mode_1:
                            appManager.setContactSelectionMode(Contact.ContactsSelectionMode.NOTIFICATIONS_FROM_ALL);
                            break;
                        case R.id.selection_mode_2:
                            appManager.setContactSelectionMode(Contact.ContactsSelectionMode.NOTIFICATIONS_FROM_CONTACTS);
                            break;
                        case R.id.selection_mode_3:
                            appManager.setContactSelectionMode(Contact.ContactsSelectionMode.NOTIFICATIONS_FROM_SELECTED);
                            break;
                    }
                    // Each row shows or hides by the mode, so all of them are bound again.
                    notifyItemRangeChanged(1, mContacts.size());
                }
            });
        } else {
            final ItemViewHolder itemHolder = (ItemViewHolder) holder;

            // Shifted by one because the header occupies position 0; for example, position 3 shows
            // mContacts[2].
            final Contact contact = mContacts.get(position - 1);

            itemHolder.senderName.setText(contact.getSenderName().toUpperCase());

            // Listeners are set on every bind so a recycled holder acts on the contact now bound,
            // not on the one it showed before.
            itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeToNextColor(itemHolder, contact);
                }
            });

            itemHolder.vibrationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeToNextVibration(itemHolder, contact);
                }
            });

            // Re-applies the stored color and vibration. Because this goes through changeColor and
            // changeVibration, every bind also saves the contact to the database.
            changeColor(itemHolder, contact, contact.getColorIndex());
            changeVibration(itemHolder, contact, contact.getVibrationIndex());

            final Contact.ContactsSelectionMode mode = appManager.getContactSelectionMode();
            // INVISIBLE rather than GONE keeps the row's space in the list while hiding it.
            switch (mode) {
                case NOTIFICATIONS_FROM_ALL:
                    itemHolder.view.setVisibility(View.INVISIBLE);
                    break;
                case NOTIFICATIONS_FROM_CONTACTS:
                    itemHolder.view.setVisibility(View.INVISIBLE);
                    break;
                case NOTIFICATIONS_FROM_SELECTED:
                    itemHolder.view.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * The single place that persists a contact, called after each color or vibration change.
     */
    private void updateContact(Contact contact) {
        AppManager.getDatabase().insertOrUpdateContact(contact);
    }

    private void changeToNextColor(ItemViewHolder itemHolder, Contact contact) {
        changeColor(itemHolder, contact, contact.getColorIndex() + 1);
    }

    private void changeToPreviousColor(ItemViewHolder itemHolder, Contact contact) {
        changeColor(itemHolder, contact, contact.getColorIndex() - 1);
    }

    /**
     * Wraps only one step past either end: with 5 colors, index 5 becomes 0 and -1 becomes 4,
     * while other values are used as given. The row background is painted first, then the new
     * index is stored on the contact and the contact is saved.
     */
    private void changeColor(ItemViewHolder itemHolder, Contact contact, int index) {
        int[] colors = appManager.getAvailableColors();
        if (index == -1) {
            index = colors.length - 1;
        } else if (index == colors.length) {
            index = 0;
        }

        itemHolder.view.setBackgroundColor(colors[index]);
        // Logged before setColorIndex so the message shows both the old and the new index.
        Log.d(TAG, String.format("Change color index: %s -> %s", contact.getColorIndex(), index));
        contact.setColorIndex(index);
        updateContact(contact);
    }

    private void changeToNextVibration(ItemViewHolder itemHolder, Contact contact) {
        changeVibration(itemHolder, contact, contact.getVibrationIndex() + 1);
    }

    /**
     * There are five levels, 0 to 4, and anything above 4 wraps to 0, so a tap at level 4 goes
     * back to 0. The matching drawable is set on the button, then the index is stored and saved.
     */
    private void changeVibration(ItemViewHolder itemHolder, Contact contact, int index) {
        Drawable buttonImage;

        if (index > 4) {
            index = 0;
        }

        Log.d(TAG, String.format("Change vibration index: %s -> %s", contact.getVibrationIndex(), index));

        switch (index) {
            case 0:
                buttonImage = ContextCompat.getDrawable(MainApplication.getInstance().getApplicationContext(), R.drawable.vibration0);
                break;
            case 1:
                buttonImage = ContextCompat.getDrawable(MainApplication.getInstance().getApplicationContext(), R.drawable.vibration1);
                break;
            case 2:
                buttonImage = ContextCompat.getDrawable(MainApplication.getInstance().getApplicationContext(), R.drawable.vibration2);
                break;
            case 3:
                buttonImage = ContextCompat.getDrawable(MainApplication.getInstance().getApplicationContext(), R.drawable.vibration3);
                break;
            case 4:
                buttonImage = ContextCompat.getDrawable(MainApplication.getInstance().getApplicationContext(), R.drawable.vibration4);
                break;
            // Reached only for negative indexes, which keep their value but show the level 0
            // image.
            default:
                buttonImage = ContextCompat.getDrawable(MainApplication.getInstance().getApplicationContext(), R.drawable.vibration0);
                break;
        }

        itemHolder.vibrationButton.setImageDrawable(buttonImage);
        contact.setVibrationIndex(index);
        updateContact(contact);
    }

    @Override
    public int getItemCount() {
        // One extra row for the header.
        return mContacts.size() + 1;
    }

    /**
     * Holds the radio group of the header layout.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public RadioGroup selectionModeRadio;

        public HeaderViewHolder(View view) {
            super(view);
            selectionModeRadio = (RadioGroup) view.findViewById(R.id.selection_mode_radio_group);
        }
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        /**
         * Root view of the row; its background shows the color and its visibility follows the
         * selection mode.
         */
        public View view;
        public TextView senderName;
        public ImageButton vibrationButton;

        public ItemViewHolder(View view) {
            super(view);
            this.view = view;
            this.senderName = (TextView) view.findViewById(R.id.sender_name);
            this.vibrationButton = (ImageButton) view.findViewById(R.id.vibration_button);
        }
    }
}
