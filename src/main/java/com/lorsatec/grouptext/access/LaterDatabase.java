/*
 * Contract for storing messages scheduled for later sending as JSON. Each entry carries a unique
 * id, a send time in milliseconds, the message text, and parallel lists of numbers and names. The
 * read accessors take an entry obtained from getPendingNotifications or getPendingNotification.
 */
package com.lorsatec.grouptext.access;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public interface LaterDatabase {

    JSONArray getPendingNotifications();
    JSONObject getPendingNotification(JSONArray pendingNotfications, int uniqueId);

    String getDateTime(JSONObject pendingNotification);
    String getMessage(JSONObject pendingNotification);
    String getId(JSONObject pendingNotification);
    ArrayList<String> getNames(JSONObject pendingNotification);
    ArrayList<String> getNumbers(JSONObject pendingNotification);

    /**
     * Supplies the id given to addNotification and later used to find or delete that entry.
     */
    int getUniqueId(Context context);

    void clear();
    /**
     * Entries are deleted by their unique id, not by their send time.
     */
    void deleteNotification(long uniqueId);
    void addNotification(int uniqueId, long sentDateAsMillis, String message, ArrayList<String> numbers, ArrayList<String> names);
}
