/*
 * Converts lists of Number to and from JSON arrays, in the format ChosenNumbersDatabaseImpl stores
 * in Preferences. Each Number becomes one JSON object with four string fields, whose keys are the
 * NumbersDatabase constants. Serializing replaces null fields with "", so after a round trip they
 * come back as empty strings, not null.
 */
package com.lorsatec.grouptext.access;

import com.lorsatec.grouptext.core.Helper;
import com.lorsatec.grouptext.core.Number;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelper {
    private static final String TAG = "JSONHelper";

    /**
     * Keeps null out of JSONObject.put, so every key is always written and the parser's getString
     * calls find all four keys.
     */
    private static String getSafeString(String unsafe) {
        String safe = "";
        if (unsafe != null) {
            safe = unsafe;
        }
        return safe;
    }
    
    public static JSONArray getNumberArrayListAsJSONArray(ArrayList<Number> numbers) {
        
        JSONArray numbersAsJSONArray = new JSONArray();
        if (numbers != null) {
            for (Number number : numbers) {
                JSONObject jsonNumber = new JSONObject();
                try {
                    jsonNumber.put(NumbersDatabase.NAME_KEY, getSafeString(number.getName()));
                    jsonNumber.put(NumbersDatabase.NUMBER_KEY, getSafeString(number.getNumber()));
                    jsonNumber.put(NumbersDatabase.ID_KEY, getSafeString(number.getPersonId()));
                    jsonNumber.put(NumbersDatabase.TYPE_KEY, getSafeString(number.getType()));
                } catch (JSONException e) {
                    Helper.writeErrorLog(TAG, "getNumberArrayListAsJSONArray() threw", e);
                }
                numbersAsJSONArray.put(jsonNumber);
            }
        }
        return numbersAsJSONArray;
    }

    /**
     * Null or empty input gives an empty list. Malformed JSON, or an entry missing any of the four
     * keys, throws JSONException; that exception is logged, and the numbers parsed before it are
     * returned. For example, with three entries where the second lacks its type key, only the
     * first is returned.
     */
    public static ArrayList<Number> getJSONStringAsNumberArrayList(String pref) {
        ArrayList<Number> numbers = new ArrayList<Number>();
        
        if (pref != null) {
            try {
                if (!pref.isEmpty()) {            
                    JSONArray jsonArray = new JSONArray(pref);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonNumber = (JSONObject) jsonArray.get(i);
                        Number number = new Number(jsonNumber.getString(NumbersDatabase.NAME_KEY), jsonNumber.getString(NumbersDatabase.NUMBER_KEY), jsonNumber.getString(NumbersDatabase.ID_KEY), jsonNumber.getString(NumbersDatabase.TYPE_KEY));
                        numbers.add(number);
                    }
                }
            } catch (JSONException e) {
                Helper.writeErrorLog(TAG, "getJSONStringAsNumberArrayList() threw", e);
            }
        }        
        return numbers;
    }
}
