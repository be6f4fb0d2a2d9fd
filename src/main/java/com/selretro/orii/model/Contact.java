/*
 * Models a sender's notification color and vibration indexes and offers static lookups against the
 * Android contacts provider. getContactNameById queries phone rows by row ID and returns the
 * display name or null. lookupContact calls it once per candidate ID and, on an exact name match
 * with the sender, loads the stored Contact from the database reached through AppManager.
 * getDisplayNameByNumber turns a phone number into a display name and falls back to the number
 * itself. The enum lists three selection modes, and the listener reports a change of mode.
 */
package com.selretro.orii.model;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.selretro.orii.manager.AppManager;

public class Contact {
    public enum ContactsSelectionMode {
        NOTIFICATIONS_FROM_ALL,
        NOTIFICATIONS_FROM_CONTACTS,
        NOTIFICATIONS_FROM_SELECTED
    }

    private static final String TAG = "Contact";
    private int  mSenderId;
    private String mSenderName;
    private int  mColorIndex;
    private int  mVibrationIndex;

    public Contact(int senderId, String senderName, int colorIndex, int vibrationIndex) {
        mSenderId = senderId;
        mSenderName = senderName;
        mColorIndex = colorIndex;
        mVibrationIndex = vibrationIndex;
    }

    public void setColorIndex(int mColorIndex) {
        this.mColorIndex = mColorIndex;
    }

    public int getSenderId() {
        return mSenderId;
    }

    public String getSenderName() {
        return mSenderName;
    }

    public int getColorIndex() {
        return mColorIndex;
    }

    public int getVibrationIndex() {
        return mVibrationIndex;
    }

    public void setVibrationIndex(int mVibrationIndex) {
        this.mVibrationIndex = mVibrationIndex;
    }

    public static String getContactNameById(Context context, int id) {
        Log.d(TAG, "getContactNameById: " + id);
        // Only the display name column is requested, so the value below is read from column 0.
        String[] columns = { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME };
        Cursor cursor = context.getContentResolver()
                               .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, columns,
                                      ContactsContract.CommonDataKinds.Phone._ID + " = ?",
                                      new String[] { String.valueOf(id) }, null);

        // Stays null when the cursor is null or has no rows, so an unknown ID yields null. Only
        // the first row is read.
        String result = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getString(0);
            }

            cursor.close();
        }

        Log.d(TAG, "getContactNameById: " + result);
        return result;
    }

    /**
     * Runs one contacts query per ID and returns the stored Contact for the first ID whose name
     * equals sender exactly. Returns null for a null array or no match.
     */
    public static Contact lookupContact(Context context, int[] ids, String sender) {
        if (ids == null) {
            return null;
        }

        for (int id : ids) {
            String name = getContactNameById(context, id);
            if (name != null && name.equals(sender)) {
                return AppManager.getDatabase().getContact(id);
            }
        }

        return null;
    }

    public static String getDisplayNameByNumber(Context context, String number) {
        // The number is encoded before it is appended as a path segment, so characters that are
        // special in a URI cannot change the lookup.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String[]    projection = { ContactsContract.PhoneLookup.DISPLAY_NAME };
        Cursor      cursor     = context.getContentResolver()
                                        .query(uri, projection, null, null, null);
        // Defaults to the raw number, so a null cursor or no match returns it unchanged. For
        // example, "5551234" with no saved contact comes back as "5551234".
        String result = number;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getString(0);
            } else
                result = number;
            cursor.close();
        }
        return result;
    }

    public interface OnSelectionModeChangedListener {
        void onSelectionModeChanged(ContactsSelectionMode selectionMode);
    }
}
