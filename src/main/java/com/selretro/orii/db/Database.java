/*
 * Stores the app's settings and small records in one private SharedPreferences file, with a getter
 * and a setter for each kind of value. Per-app alert settings and per-contact settings are kept
 * under keys built from the package name or contact id plus a suffix. The user record is kept as a
 * JSON string, and the voice-assistant counters as a Gson-serialized list. Every method reopens
 * the same file, and every writer saves with commit(), so a value is on disk before the setter
 * returns. Getters fall back to fixed defaults or to null when a key is absent.
 */
package com.selretro.orii.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selretro.orii.model.App;
import com.selretro.orii.model.Contact;
import com.selretro.orii.model.User;
import com.selretro.orii.model.VoiceAssistantCounter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Database {

    private static final String TAG = "Database";

    /**
     * All keys from every method share this one file, so key prefixes such as "contact_" keep
     * records apart.
     */
    private static final String PREFERENCE_FILE_KEY = "com.selretro.orii.db";

    Context mContext;

    public Database(Context context) {
        mContext = context;
    }

    /**
     * Defaults apply only when nothing was saved for the package: "sms" is enabled with color 1
     * and vibration 2, "phonecall" is enabled with 2 and 1, "com.whatsapp" is enabled with 3 and
     * 3. Any other package is disabled with -1 for both indices. Only the package, enabled flag
     * and indices are filled in; the other two constructor arguments are null.
     */
    public App getApp(String appPackage) {
        Log.d(TAG, "get app: " + appPackage);
        SharedPreferences sharedPref = mContext.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);

        boolean appEnabled;
        int colorIndex;
        int vibrationIndex;

        switch (appPackage) {
            case "sms":
                appEnabled = sharedPref.getBoolean(appPackage + "_enabled", true);
                colorIndex = sharedPref.getInt(appPackage + "_colorIndex", 1);
                vibrationIndex = sharedPref.getInt(appPackage + "_vibrationIndex", 2);
                break;

            case "phonecall":
                appEnabled = sharedPref.getBoolean(appPackage + "_enabled", true);
                colorIndex = sharedPref.getInt(appPackage + "_colorIndex", 2);
                vibrationIndex = sharedPref.getInt(appPackage + "_vibrationIndex", 1);
                break;

            case "com.whatsapp":
                appEnabled = sharedPref.getBoolean(appPackage + "_enabled", true);
                colorIndex = sharedPref.getInt(appPackage + "_colorIndex", 3);
                vibrationIndex = sharedPref.getInt(appPackage + "_vibrationIndex", 3);
                break;

            default:
                appEnabled = sharedPref.getBoolean(appPackage + "_enabled", false);
                colorIndex = sharedPref.getInt(appPackage + "_colorIndex", -1);
                vibrationIndex = sharedPref.getInt(appPackage + "_vibrationIndex", -1);
                break;
        }

        return new App(null, appPackage, null, appEnabled, colorIndex, vibrationIndex);
    }

    /**
     * Keys are the package name plus a suffix, e.g. "sms_enabled" and "sms_colorIndex", which are
     * the keys getApp reads back; the app name is used only in the log line.
     */
    public void insertOrUpdateApp(App app) {
        Log.d(TAG, "Update app: " + app.getAppName());

        SharedPreferences sharedPref = mContext.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(app.getAppPackage() + "_packageName", app.getAppPackage());
        editor.putBoolean(app.getAppPackage() + "_enabled", app.isEnabled());
        editor.putInt(app.getAppPackage() + "_colorIndex", app.getColorIndex());
        editor.putInt(app.getAppPackage() + "_vibrationIndex", app.getVibrationIndex());
        editor.commit();
    }

    /**
     * Replaces the whole saved list; because it is stored as a string set, duplicate ids collapse
     * into one and the order is not kept.
     */
    public void updateContactList(ArrayList<String> contacts) {
        Log.d(TAG, "Update contact list: ");

        SharedPreferences sharedPref = mContext.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putStringSet("contacts", new HashSet<>(contacts));
        editor.commit();
    }

    /**
     * Returns null when no list was ever saved, which differs from an empty array after saving an
     * empty list. Each entry must be a decimal int string for parseInt, and the result follows the
     * set's iteration order.
     */
    public int[] getContactList() {
        SharedPreferences sharedPref = mContext.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
        Set<String> contacts = sharedPref.getStringSet("contacts", null);

        if (contacts == null) {
            return null;
        }

        int[] result = new int[contacts.size()];
        String[] temp = contacts.toArray(new String[0]);

        for (int i = 0; i < result.length; i++) {
            result[i] = Integer.parseInt(temp[i]);
        }

        return result;
    }

    /**
     * The bare "contact_<id>" key marks a saved contact; for id 42 the indices come from
     * "contact_42_colorIndex" and "contact_42_vibrationIndex", defaulting to 0, and an unsaved id
     * yields null.
     */
    public Contact getContact(int senderId) {

        SharedPreferences sharedPref = mContext.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);

        if (sharedPref.contains("contact_" + senderId)) {
            int colorIndex = sharedPref.getInt("contact_" + senderId + "_colorIndex", 0);
            int vibrationIndex = sharedPref.getInt("contact_" + senderId + "_vibrationIndex", 0);

            // The display name is looked up on every call through Contact.getContactNameById
            // rather than read from storage.
            return new Contact(
                    senderId,
                    Contact.getContactNameById(mContext, senderId),
                    colorIndex,
                    vibrationIndex
            );

        } else {
            return null;
        }
    }

    public void insertOrUpdateContact(Contact contact) {
        Log.d(TAG, "Update contact: " + contact.getSenderName());

        SharedPreferences sharedPref = mContext.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        // Writes the marker key that getContact checks for existence; its value is the id itself.
        editor.putInt("contact_" + contact.getSenderId(), contact.getSenderId());
        editor.putInt("contact_" + contact.getSenderId() + "_colorIndex", contact.getColorIndex());
        editor.putInt("contact_" + contact.getSenderId() + "_vibrationIndex", contact.getVibrationIndex());
        editor.commit();
    }

    /**
     * Defaults to 1.0 when no speed was saved.
     */
    public float getReadSpeed() {
        SharedPreferences sharedPref = mContext.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);

        if (sharedPref.contains("read_speed")) {
            return sharedPref.getFloat("read_speed", 1.0f);

        } else {
            return 1.0f;
        }
    }

    public void updateReadSpeed(float speed) {
        SharedPreferences sharedPref = mContext.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putFloat("read_speed", speed);
        editor.commit();
    }

    /**
     * Defaults to 0 when no mode was saved.
     */
    public int getSelectionMode() {
        SharedPreferences sharedPref = mContext.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);

        if (sharedPref.contains("selection_mode")) {
            return sharedPref.getInt("selection_mode", 0);

        } else {
            return 0;
        }
    }

    public void updateSelectionMode(int selectionMode) {
        SharedPreferences sharedPref = mContext.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("selection_mode", selectionMode);
        editor.commit();
    }

    /**
     * The user is stored as a JSON string; a parse failure is logged and treated like a missing
     * user, returning null.
     */
    public User getUser() {
        SharedPreferences sharedPref = mContext.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);

        if (sharedPref.contains("user")) {
            try {
                return User.fromJson(new JSONObject(sharedPref.getString("user", null)));
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }

        } else {
            return null;
        }
    }

    /**
     * Overwrites any previous user with the serialized form of this one.
     */
    public void updateUser(User user) {
        SharedPreferences sharedPref = mContext.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("user", User.toJson(user).toString());
        editor.commit();
    }

    /**
     * After this call getUser returns null until updateUser runs again.
     */
    public void deleteUser() {
        SharedPreferences sharedPref = mContext.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove("user");
        editor.commit();
    }

    /**
     * Returns 0 when no hand mode was saved.
     */
    public int getHandMode() {
        SharedPreferences sharedPref = mContext.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
        return sharedPref.getInt("hand_mode", 0);
    }

    public void setHandMode(int value) {
        SharedPreferences sharedPref = mContext.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("hand_mode", value);
        editor.commit();
    }

    public void setUuid(String uuid) {
        SharedPreferences sharedPref = mContext.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("app_uuid", uuid);
        editor.commit();
    }

    /**
     * Returns null when no id was ever saved.
     */
    public String getUuid() {
        SharedPreferences sharedPref = mContext.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
        return sharedPref.getString("app_uuid", null);
    }

    public void setCurrentVersion(String version) {
        SharedPreferences sharedPref = mContext.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("app_version", version);
        editor.commit();
    }

    /**
     * Returns an empty string when unset, unlike getUuid, which returns null.
     */
    public String getCurrentVersion() {
        SharedPreferences sharedPref = mContext.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
        return sharedPref.getString("app_version", "");
    }

    /**
     * Reports true until setFirstLaunch(false) has been called.
     */
    public boolean getFirstLaunch() {
        SharedPreferences sharedPref = mContext.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
        return sharedPref.getBoolean("first_launch", true);

    }

    public void setFirstLaunch(boolean flag) {
        SharedPreferences sharedPref = mContext.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("first_launch", flag);
        editor.commit();
    }

    /**
     * Appends rather than replaces: it reads the stored list through getVaCounter, adds this entry
     * and writes the whole list back as JSON. With two entries saved, the file holds three after
     * the call, and the list keeps growing until clearVaCounter runs.
     */
    public void setVaCounter(VoiceAssistantCounter vaCounter) {

        Log.d(TAG, "setVaCounter");

        SharedPreferences sharedPref = mContext.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        ArrayList<VoiceAssistantCounter> vaCounterlist = new ArrayList<>();

        ArrayList<VoiceAssistantCounter> temp = getVaCounter();

        if (temp != null) {
            vaCounterlist.addAll(temp);
        }

        vaCounterlist.add(vaCounter);

        String json = new Gson().toJson(vaCounterlist);
        Log.d(TAG, json);

        editor.putString("va_counter", json);

        editor.commit();
    }

    public ArrayList<VoiceAssistantCounter> getVaCounter() {
        SharedPreferences sharedPref = mContext.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
        String json = sharedPref.getString("va_counter", null);

        // Null covers both a key never written and the empty string left by clearVaCounter, so
        // callers must handle null.
        if (json == null || json.equals("")) {
            return null;

        } else {
            // The TypeToken keeps the element type at runtime, so Gson builds
            // VoiceAssistantCounter objects instead of generic maps.
            Type listType = new TypeToken<ArrayList<VoiceAssistantCounter>>() {}.getType();
            return new Gson().fromJson(json, listType);
        }
    }

    /**
     * Writes an empty string instead of removing the key; getVaCounter then returns null, and the
     * next setVaCounter starts a new one-element list.
     */
    public void clearVaCounter() {
        SharedPreferences sharedPref = mContext.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("va_counter", "");
        editor.commit();
    }
}
