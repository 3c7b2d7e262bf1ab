/*
 * Keeps the chosen recipients as a JSON array string in preferences, converting through JSONHelper
 * in both directions. Every change reads the full list, edits it in memory and writes the whole
 * list back through setNumbers.
 */
package com.lorsatec.grouptext.access;

import android.content.Context;

import com.lorsatec.grouptext.Preferences;
import com.lorsatec.grouptext.core.Number;

import java.util.ArrayList;

import org.json.JSONArray;

public class RecipientsDatabaseImpl implements NumbersDatabase {
	private String TAG = "RecipientsDatabaseImpl";
	private Context mContext;
	
	public RecipientsDatabaseImpl(Context aContext) {
		mContext = aContext;
	}
	
	@Override
	public ArrayList<Number> getNumbers() {
		String pref = Preferences.getRecipients(mContext);
		ArrayList<Number> chosenNumbers = JSONHelper.getJSONStringAsNumberArrayList(pref);

		return chosenNumbers;
	}

	@Override
	public void add(Number number) {
		ArrayList<Number> numbers = getNumbers();
		numbers.add(number);
		setNumbers(numbers);
	}

	@Override
	public void remove(Number number) {
		ArrayList<Number> numbers = getNumbers();
		// ArrayList.remove drops only the first element that Number.equals matches; if none
		// matches, the unchanged list is still rewritten.
		numbers.remove(number);
		setNumbers(numbers);
	}
	
	@Override
	public void clear() {
		// Saves an empty JSON array rather than removing the preference.
		ArrayList<Number> numbers = getNumbers();
		numbers.clear();
		setNumbers(numbers);
		
	}

	@Override
	public void setNumbers(ArrayList<Number> chosenNumbers) {
		JSONArray chosenNumbersAsJSONArray = JSONHelper.getNumberArrayListAsJSONArray(chosenNumbers);
		Preferences.setRecipients(mContext, chosenNumbersAsJSONArray.toString());
	}

}
