/*
 * Represents one phone entry of a contact: a name, a number, a contact id and a phone-type code
 * kept as a numeric string, plus an optional checkbox for list selection. Equality compares the
 * name, the type and the number with spaces, hyphens and brackets removed. hashCode is built from
 * the same stripped values, so removeDuplicatesWithOrder can drop repeats through a HashSet.
 * Name-splitting helpers derive first, last and nick names from the stored name. Static helpers
 * filter a list by name and strip separators, and setDisplayableNumberOnList renders the type
 * label and number, marking invalid numbers in red.
 */
package com.lorsatec.grouptext.core;

import android.content.Context;
import android.graphics.Color;
import android.provider.ContactsContract;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lorsatec.grouptext.GroupText;
import com.lorsatec.utils.Initials;
import com.lorsatec.utils.Phone;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public class Number {

	private static final String TAG = "Number";
	
	private CheckBox checkbox;
	
	private String nickname;
	private String name;
	private String number;
	private String personId;
	private String type;

	public void setCheckbox(CheckBox checkbox) {
		this.checkbox = checkbox;
	}

	public CheckBox getCheckBox() {
		return checkbox;
	}

	public String getType() {
		return type;
	}

	/**
	 * Parses type as an integer and maps the ContactsContract phone kind to a label constant. An
	 * unmatched code gives an empty string; a null or non-numeric type throws inside the try, is
	 * logged, and also yields an empty string.
	 */
	public String getTypeAsString() {
		String methodName = "getTypeAsString()";
		String result = "";
		try {
			if (Integer.valueOf(type).equals(
					ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)) {
				result = Constants.MOBILE;
			} else if (Integer.valueOf(type).equals(
					ContactsContract.CommonDataKinds.Phone.TYPE_HOME)) {
				result = Constants.HOME;
			} else if (Integer.valueOf(type).equals(
					ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)) {
				result = Constants.CUSTOM;
			} else if (Integer.valueOf(type).equals(
					ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME)) {
				result = Constants.HOME_FAX;
			} else if (Integer.valueOf(type).equals(
					ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK)) {
				result = Constants.WORK_FAX;
			} else if (Integer.valueOf(type).equals(
					ContactsContract.CommonDataKinds.Phone.TYPE_OTHER)) {
				result = Constants.OTHER;
			} else if (Integer.valueOf(type).equals(
					ContactsContract.CommonDataKinds.Phone.TYPE_PAGER)) {
				result = Constants.PAGER;
			} else if (Integer.valueOf(type).equals(
					ContactsContract.CommonDataKinds.Phone.TYPE_WORK)) {
				result = Constants.WORK;
			} else if (Integer.valueOf(type).equals(
					ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE)) {
				result = Constants.WORK_MOBILE;
			} else if (Integer.valueOf(type).equals(
					ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER)) {
				result = Constants.WORK_PAGER;
			} else if (Integer.valueOf(type).equals(
					ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX)) {
				result = Constants.OTHER_FAX;
			} else if (Integer.valueOf(type).equals(
					ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN)) {
				result = Constants.COMPANY_MAIN;
			} else if (Integer.valueOf(type).equals(
					ContactsContract.CommonDataKinds.Phone.TYPE_MAIN)) {
				result = Constants.MAIN;
			} else {
				result = "";
			}
		} catch (Exception e) {
			Helper.writeErrorLog(TAG, methodName + " trying to parse " + type,
					e);
			new GroupText();
		}
		return result;
	}

	public String getName() {
		return name;
	}

	public String getNumber() {
		return number;
	}

	public String getPersonId() {
		return personId;
	}

	public Number(String name, String number, String personId, String type) {
		this.name = name;
		this.number = number;
		this.personId = personId;
		this.type = type;
	}

	public boolean alreadyContainsNumber(String number) {
		return false;
	}

	public String toString() {
		String s = name + "/" + number + "/" + personId + "/"
				+ getTypeAsString();
		return s;
	}

	public String toStringForDisplay(boolean andInitials) {
		String s;
		if (andInitials) {
			s = Initials.getInitials(name) + "/" + number;
		} else {
			s = name + "/" + number;
		}
		return s;
	}

	/**
	 * A Number argument goes to the private overload; any other argument falls back to Object
	 * identity, which cannot match.
	 */
	public boolean equals(Object object) {
		boolean answer = false;
		if (object instanceof Number) {
			answer = this.equals((Number) object);
		} else {
			answer = super.equals(object);
		}
		return answer;
	}

    // Removes the duplicates from an Arraylist
    // Returns an ordered arraylist
    public static ArrayList<Number> removeDuplicatesWithOrder(ArrayList<Number> arlList, Context context) {
          ArrayList<Number> newList;
          String methodName = "removeDuplicatesWithOrder()";
          // Relies on this class's equals and hashCode, so "012 345" and "012-345" with the same
          // name and type count as one entry. The first one seen is kept and the order is
          // preserved; an entry with a null name, number or type never matches another instance.
          Set set = new HashSet();
          newList = new ArrayList<Number>();
          for (Iterator iter = arlList.iterator(); iter.hasNext();) {
                Number element = (Number) iter.next();
                if (set.add(element)) {
                      newList.add(element);
                } else {
                    Helper.writeLogIfReporting(TAG,(methodName + " found a dupe:" + element.toString()), context);
                }
          }
          return newList;
    }

	
	/**
	 * Only these characters are removed before numbers are compared or hashed; plus signs and dots
	 * stay.
	 */
	private static final String[] separators = { " ", "-", ")", "(" };
	
	/**
	 * Null passes through as null; "(012) 345-678" becomes "012345678".
	 */
	public static String stripSeparators(String number) {
		String strippedNumber = number;
		if (number != null) {
			for (int i = 0; i < separators.length; i++) {
				strippedNumber = strippedNumber.replace(separators[i], "");
			}
		}
		return strippedNumber;
	}

	/**
	 * Name and type must match exactly and the numbers must match after stripSeparators. If any of
	 * the six fields is null the result is false, even when the values are identical.
	 */
	private boolean equals(Number numberToCompare) {
		boolean isEquals = false;
		if (name != null && numberToCompare.getName() != null && number != null
				&& numberToCompare.getNumber() != null && type != null
				&& numberToCompare.getType() != null) {
			boolean numerEquals = false;
			String strippedNumber1 = stripSeparators(number);
			String strippedNumber2 = stripSeparators(numberToCompare.getNumber());
			numerEquals = strippedNumber1.equals(strippedNumber2);
			if (name.equals(numberToCompare.getName())
					&& numerEquals && type.equals(numberToCompare.getType())) {
				isEquals = true;
				String s = " compared " + toString() + " to "
						+ numberToCompare.toString() + " and got " + isEquals;
			} else {
				String s = " compared " + toString() + " to "
						+ numberToCompare.toString() + " and got " + isEquals;
			}
		} else {
			isEquals = false;
			String message = " One of these was null so returned false: "
					+ name + "/" + number + "/" + type + ","
					+ numberToCompare.getName() + "/"
					+ numberToCompare.getNumber() + "/"
					+ numberToCompare.getType();
		}
		return isEquals;
	}

	/**
	 * Returns at the first letter found; null or empty input gives false.
	 */
	public static boolean containsAlphas(String stringToCheck) {
		boolean result = false;
		if (stringToCheck != null) {
			for (int i = 0; i < stringToCheck.length(); i++) {
				if (Character.isLetter(stringToCheck.charAt(i))) {
					return true;
				}
			}
		}
		return result;
	}

	@Override
	public int hashCode() {
		// Uses the same stripped number, name and type as equals, so equal entries always hash
		// alike; a null number starts the hash from 1.
		final int prime = 31;
		int result = 1;
		if (number != null) {
			String strippedNumber = stripSeparators(number);
			result = strippedNumber.hashCode();
		}
		result = prime * result + ((name == null) ? 0 : name.hashCode())
				+ ((type == null) ? 0 : type.hashCode());
		return result;
	}

	public static ArrayList<Number> filterNumbers(ArrayList<Number> incomingNumbers,
			String filter) {
		
		String methodName = "filterNumbers()";
		Helper.writeLog(TAG, methodName + " entered is with[" + filter + "]");
		
		ArrayList<Number> filteredNumbers;
		// A null list, or a null or empty filter, returns the incoming list object itself, not a
		// copy.
		if (incomingNumbers != null && filter != null
				&& filter.length() > 0) {
			Locale locale = Locale.getDefault();
			// Matching ignores case in the default locale and only needs the filter to appear
			// somewhere in the name, so "an" keeps both "Ann" and "Joanna". Entries without a name
			// are dropped.
			String filterToCompare = filter.toUpperCase(locale);
			filteredNumbers = new ArrayList<Number>();
			for (Number contact : incomingNumbers) {
				if (contact.getName() != null) {
					String nameToCompare = contact.getName().toUpperCase(locale);
					if (nameToCompare.startsWith(filterToCompare)
							|| nameToCompare.contains(filterToCompare)) {
						filteredNumbers.add(contact);
					}
				}
			}
		} else {
			filteredNumbers = incomingNumbers;
		}
		return filteredNumbers;
	}

	public String getFirstName(Context context) {

		String result = "";
		String methodName = "getFirstName()";
		result = name;
		try {
			// The first name ends at the first space, comma or full stop
			result = result.trim();
			int indexOfSplit = 0;
			// "Lee, Ann" gives "Lee"; with no splitter the whole trimmed name is kept, and a
			// leading splitter, as in ".Ann", gives an empty string.
			indexOfSplit = getFirstSplitterCharacter(result);
			if (indexOfSplit >= 0) {
				result = result.substring(0, indexOfSplit);
			}
		} catch (Exception e) {
			// A null name throws on trim and is caught here, so the method returns null.
			Helper.writeErrorLog(TAG, methodName + " caught ", e);
			result = name;
		}
		return result;
	}
	
	/*
	 * This is to give a bit of personalisation of text messages
	 */
	public String getNickName(Context context) {
		// A null or empty nickname falls back to the first name, so the result is null only when
		// the name is null too.
		String result = nickname;
		if (result == null || result.length() == 0){
			result = getFirstName(context);
		}
		return result;
	}

	/**
	 * The last name starts after the last splitter that has a non-splitter character after it,
	 * e.g. "Ann Lee" gives "Lee"; with none, the trimmed name is returned.
	 */
	public String getLastName(Context context) {

		String result = "";
		String methodName = "getFirstName()";
		result = name;
		try {
			result = result.trim();
			// In "Ann Lee." the space at 3 is followed by a letter, so the split is at 4; the
			// final full stop has nothing after it and is skipped, giving "Lee.". A null name is
			// caught below and returned as null.
			int indexOfSplit = getLastSplitterCharacterWithWordAfterIt(result);
			if (indexOfSplit >= 0) {
				result = result.substring(indexOfSplit);
			}
		} catch (Exception e) {
			Helper.writeErrorLog(TAG, methodName + " caught ", e);
			result = name;
		}
		return result;
	}

	/**
	 * Returns the index of the first space, comma or full stop, or -1 when there is none; result
	 * advances in step with i, so on a break it equals that index.
	 */
	private int getFirstSplitterCharacter(String name) {
		int result = 0;
		String sub;
		boolean foundSplitter = false;
		for (int i = 0; i < name.length(); i++) {
			sub = name.substring(i, i + 1);
			if (sub.equals(" ") || sub.equals(",") || sub.equals(".")) {
				foundSplitter = true;
				break;
			}
			result++;
		}
		if (foundSplitter) {

		} else {
			result = -1;

		}
		return result;
	}

	/**
	 * Scans the whole string and keeps the last match: the index just after a splitter whose next
	 * character is not itself a splitter. In "Ann  Lee" the first space is skipped because a space
	 * follows it, and 5 is returned.
	 */
	private int getLastSplitterCharacterWithWordAfterIt(String name) {
		int result = 0;
		String sub;
		boolean foundSplitter = false;
		for (int i = 0; i < name.length(); i++) {
			sub = name.substring(i, i + 1);
			if (sub.equals(" ") || sub.equals(",") || sub.equals(".")) {
				// does the string contain any word characters after it?
				if (name.length() > i + 1) {
					String nextChar = name.substring(i + 1, i + 2);
					if (containsNoSplitChars(nextChar)) {
						foundSplitter = true;
						result = i + 1;
					}
				}
			}
		}
		if (foundSplitter) {

		} else {
			result = -1;
		}
		return result;
	}

	private static final CharSequence SPLIT_CHARS = ", .";

	/**
	 * True when no character of the argument is a comma, space or full stop; callers pass a single
	 * character, and an empty string also gives true.
	 */
	private boolean containsNoSplitChars(String nextChar) {
		boolean result = true;

		for (int i = 0; i < nextChar.length(); i++) {
			String sub = nextChar.substring(i, i + 1);
			if (SPLIT_CHARS.toString().contains(sub)) {
				result = false;
				break;
			}
		}

		return result;
	}

	public TextView setDisplayableNumberOnList(TextView tvNumber) {
		String returnNumber = this.getNumber();
		if (Phone.isValidSMSNumber(returnNumber)) {
			tvNumber.setText(this.getTypeAsString() + " " + this.getNumber());
		} else {
			String tvNumberType = this.getTypeAsString() + " ";
			String tvNumberNumber = this.getNumber();
			// show the invalid number in red
			SpannableStringBuilder sb = new SpannableStringBuilder(
					tvNumberType + tvNumberNumber);
			ForegroundColorSpan fcs = new ForegroundColorSpan(Color.RED);
			// The red span covers only the number: a 6-character label plus its space puts the
			// start at 7, so a 5-character number is coloured from 7 to 12.
			int start = tvNumberType.length();
			int end = start + tvNumberNumber.length();
			sb.setSpan(fcs, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			tvNumber.setText(sb);
		}
		return tvNumber;
	}

}
