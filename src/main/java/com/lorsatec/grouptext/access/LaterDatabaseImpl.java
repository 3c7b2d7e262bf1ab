/*
 * Keeps scheduled messages as one JSON array string in preferences, read and written through
 * Preferences. Each entry is an object holding an id and a dateTime (both saved as strings), a
 * msg, and "number" and "name" arrays. Adding or deleting reads the whole array, edits it in
 * memory and writes the whole string back. Reads that fail are logged and fall back to an empty
 * array, an empty object, null or an empty list rather than throwing. getUniqueId keeps its own
 * counter in preferences, apart from the stored entries.
 */
package com.lorsatec.grouptext.access;

import android.content.Context;

import com.lorsatec.grouptext.Preferences;
import com.lorsatec.grouptext.core.Helper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LaterDatabaseImpl implements LaterDatabase {
	private String TAG = "LaterDatabaseImpl";
	private static final String ID_KEY = "id";
	private static final String DATETIME_KEY = "dateTime";
	private static final String MESSAGE_KEY = "msg";
	private static final String NUMBERS_KEY = "number";
	private static final String NAMES_KEY = "name";
		
	private Context mContext;
			
	public LaterDatabaseImpl(Context aContext) {
		mContext = aContext;
	}
	
	@Override
	public JSONArray getPendingNotifications() {
		String savedNotifications = Preferences.getSavedNotifications(mContext);
		
		JSONArray jsonObject = new JSONArray();
		try {
			// If the saved string is not a valid JSON array, the empty array made above is
			// returned, so a later addNotification saves only its new entry.
			jsonObject = new JSONArray(savedNotifications);
		} catch (JSONException e) {
			Helper.writeErrorLog(TAG, "getPendingNotifications() threw", e);
		}
		
		return jsonObject;
	}
	
	@Override
	public JSONObject getPendingNotification(JSONArray pendingNotifications, int index) {
		JSONObject jsonNotification = new JSONObject();
		try {
			// An index out of range, or an entry that is not an object, gives an empty JSONObject,
			// on which every getter below returns null or an empty list.
			jsonNotification = pendingNotifications.getJSONObject(index);
		} catch (JSONException e) {
			Helper.writeErrorLog(TAG, "getPendingNotifications() threw", e);
		}
		return jsonNotification;
	}
	
	@Override
	public void addNotification(int id, long dateTimeInMillis, String message,
			ArrayList<String> numbers, ArrayList<String> names) {
		JSONArray currentNotifications = getPendingNotifications();
		JSONObject jsonNotification = new JSONObject();
		try {
			// Stored as text, for example 1500 becomes "1500", because getDateTime casts the value
			// back to String.
			jsonNotification.put(DATETIME_KEY, Long.valueOf(dateTimeInMillis).toString());
			jsonNotification.put(MESSAGE_KEY, message);
			// Each list is wrapped as a JSON array of its strings, and the arrays are read back
			// element by element in getNumbers and getNames.
			JSONArray numbersArray = new JSONArray( numbers );
			JSONArray namesArray = new JSONArray( names );
			jsonNotification.put(NUMBERS_KEY, numbersArray );
			jsonNotification.put(NAMES_KEY, namesArray );
			// The id is saved as a string, so getId can cast it and deleteNotification can parse
			// it with Long.valueOf.
			jsonNotification.put(ID_KEY, id + "" );
			// The entry is appended only if every put above succeeded, but the array is still
			// written back below, unchanged in that case.
			currentNotifications.put(jsonNotification);
		} catch (JSONException e) {
			Helper.writeErrorLog(TAG, "addNotification() threw", e);
		}
		
		Preferences.setSavedNotifications(mContext, currentNotifications.toString());
	}

	@Override
	public void deleteNotification(long id) {
		JSONArray pendingNotifications = getPendingNotifications();
		JSONArray newPendingNotifications = new JSONArray();
		// Preferences are rewritten only when at least one entry matched, and every entry with the
		// matching id is dropped, duplicates included.
		boolean isAChangeToFileAway = false;
		try {
			for (int i = 0; i < pendingNotifications.length(); i++) {
				JSONObject notification = (JSONObject) pendingNotifications.get(i);
				String idOfNotification = getId(notification);
				// Ids are compared as numbers, so a stored "7" matches a requested 7.
				Long longIdOfNotification = Long.valueOf(idOfNotification);
				if (id != longIdOfNotification.longValue()) {
					newPendingNotifications.put(notification);
				} else {
					isAChangeToFileAway = true;
				}
			}
			if (isAChangeToFileAway) {
				Preferences.setSavedNotifications(mContext, newPendingNotifications.toString());
			}
		} catch (JSONException e) {
			Helper.writeErrorLog(TAG, "deleteNotification() threw", e);
		}
	}
	@Override
	public String getId(JSONObject jsonNotification) {
		String id = null;
		try {
			// A missing key logs the error and returns null.
			id = (String) jsonNotification.get(ID_KEY);
		} catch (JSONException e) {
			Helper.writeErrorLog(TAG, "getID() threw", e);
		}
		return id;
	}
	
	@Override
	public String getDateTime(JSONObject jsonNotification) {
		String id = null;
		try {
			id = (String) jsonNotification.get(DATETIME_KEY);
		} catch (JSONException e) {
			Helper.writeErrorLog(TAG, "getDateTime() threw", e);
		}
		return id;
	}

	@Override
	public String getMessage(JSONObject jsonNotification) {
		String message = null;
		try {
			message = (String) jsonNotification.get(MESSAGE_KEY);
		} catch (JSONException e) {
			Helper.writeErrorLog(TAG, "getMessage() threw", e);
		}
		return message;
	}

	@Override
	public ArrayList<String> getNumbers(JSONObject jsonNotification) {
		ArrayList<String> numbers = new ArrayList<String>();
		try {
			// A missing key gives an empty list, and if reading fails partway the strings read so
			// far are still returned.
			JSONArray numbersArray = (JSONArray) jsonNotification.get(NUMBERS_KEY);
			for( int i=0; i < numbersArray.length(); i++ ) {
				numbers.add( numbersArray.getString(i) );
			}
		} catch (JSONException e) {
			Helper.writeErrorLog(TAG, "getNumbers() threw", e);
		}
		return numbers;
	}

	@Override
	public ArrayList<String> getNames(JSONObject jsonNotification) {
		ArrayList<String> names = new ArrayList<String>();
		try {
			JSONArray numbersArray = (JSONArray) jsonNotification.get(NAMES_KEY);
			for( int i=0; i < numbersArray.length(); i++ ) {
				names.add( numbersArray.getString(i) );
			}
		} catch (JSONException e) {
			Helper.writeErrorLog(TAG, "getNames() threw", e);
		}
		return names;
	}
	
	@Override
	public void clear() {
		// Replaces the stored array with the default value from Preferences rather than removing
		// the key.
		Preferences.setSavedNotifications(mContext, Preferences.LATER_NOTIFICATIONS_DEF);
	}
	
	@Override
	public int getUniqueId(Context context) {
		int newLastId;
		int lastId = Preferences.getLastNotificationId(context);
		// Wraps back to 0 instead of overflowing to a negative value; otherwise, for example, a
		// last id of 41 stores and returns 42. It uses the context passed in, not the one held by
		// this object.
		if (lastId == Integer.MAX_VALUE) {
			newLastId = 0;
		} else {
			newLastId = lastId+1;
		}
		Preferences.setLastNotificationId(context, newLastId);
		return newLastId;
	}

}
