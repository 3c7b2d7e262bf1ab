/*
 * Keeps the user's chosen phone numbers as one JSON string in Preferences rather than in a
 * database table. Each change reads the whole stored list through getNumbers, changes it in
 * memory, and writes the whole list back through setNumbers, so nothing is cached between calls.
 * The conversion in both directions is done by JSONHelper.
 */
package com.lorsatec.grouptext.access;

import android.content.Context;

import com.lorsatec.grouptext.Preferences;
import com.lorsatec.grouptext.core.Number;

import java.util.ArrayList;

import org.json.JSONArray;

public class ChosenNumbersDatabaseImpl implements NumbersDatabase {

    private String TAG = "ChosenNumbersDatabaseImpl";
    private Context mContext;

    public ChosenNumbersDatabaseImpl (Context context) {
        mContext = context;
    }

    @Override
    public ArrayList<Number> getNumbers() {
        String pref = Preferences.getChosenNumbers(mContext);
        ArrayList<Number> chosenNumbers = JSONHelper.getJSONStringAsNumberArrayList(pref);
        return chosenNumbers;
    }

    @Override
    public void add(Number number) {
        // No duplicate check is made, so adding the same number twice stores it twice.
        ArrayList<Number> numbers = getNumbers();
        numbers.add(number);
        setNumbers(numbers);
    }

    @Override
    public void remove(Number number) {
        ArrayList<Number> numbers = getNumbers();
        // ArrayList.remove drops only the first element that Number.equals matches, and does
        // nothing if none matches.
        numbers.remove(number);
        setNumbers(numbers);
    }

    @Override
    public void clear() {
        // Reading before clearing means the stored value always ends up as an empty JSON array,
        // "[]".
        ArrayList<Number> numbers = getNumbers();
        numbers.clear();
        setNumbers(numbers);
    }

    @Override
    public void setNumbers(ArrayList<Number> chosenNumbers) {
        JSONArray chosenNumbersAsJSONArray = JSONHelper.getNumberArrayListAsJSONArray(chosenNumbers);
        Preferences.setChosenNumbers(mContext, chosenNumbersAsJSONArray.toString());
    }
}
