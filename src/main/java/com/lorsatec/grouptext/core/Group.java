/*
 * Holds one contact group: its name, its list of numbers, an id, account name and type, and a
 * system-group flag. The two-argument constructor leaves the id and account fields null. The
 * six-argument one turns null account values into "". Getters return the stored fields directly.
 */
package com.lorsatec.grouptext.core;

import android.text.TextUtils;

import java.util.ArrayList;

public class Group {
	private String groupName;
	private ArrayList<Number> numbers;
	private String groupId;
	private boolean isSystemGroup;
	private String accountName;
	private String accountType;
	
	private static final String TAG = "Group";

	public String getGroupName() {
		return groupName;
	}
	
	public ArrayList<Number> getNumbers() {
		return numbers;
	}

	public String getAccountType() {
		return accountType;
	}
	
	public boolean isSystemGroup() {
		return isSystemGroup;
	}
	
	public String getId() {
		return groupId;
	}
	
	public String getAccountName() {
		return accountName;
	}
	
	public Group(String name, ArrayList<Number> numbers) {
		this.groupName = name;
		// The list is stored by reference, so getNumbers returns this same list and changes made
		// through either side are shared.
		this.numbers = numbers;
	}
	
	public Group(String name, ArrayList<Number> numbers, String id, String accountName, String accountType, boolean isSystemGroup) {
		this.groupName = name;
		this.numbers = numbers;
		this.groupId = id;
		this.isSystemGroup = isSystemGroup;
		// Null becomes "", which matters to equals: TextUtils.equals treats null and "" as
		// different, so a two-argument group never matches a six-argument one on account fields.
		if (accountName == null) {
			this.accountName = "";
		} else {
			this.accountName = accountName;
		}
		if (accountType == null) {
			this.accountType = "";
		} else {
			this.accountType = accountType;
		}
	}
	
	public String toString() {
		StringBuffer numbers = new StringBuffer();
		int index = 0;
		numbers.append("[");
		if (this.numbers != null) {
			for (final Number number : this.numbers) {
				numbers.append("[");
				numbers.append(number.toString());
				// The comma goes inside the brackets of every entry after the first. For numbers a
				// and b this gives "[[a][b,]]".
				if (index > 0) {
					numbers.append(",");
				}
				numbers.append("]");
				index++;
			}
		} else {
			numbers.append("null");
		}
		numbers.append("]");
		// The result joins name, numbers, id, account name, account type and system flag with "/",
		// printing null fields as "null".
		final String string = groupName + "/" + numbers.toString() + "/" + groupId + "/" + accountName + "/" + accountType + "/" + isSystemGroup; 
		return string ;
	}
	
	/**
	 * This overloads rather than overrides equals(Object), so collections still compare by
	 * identity. The numbers list is not compared, and null fields equal only null fields.
	 */
	public boolean equals(Group groupToCompare) {
		boolean isEquals = false;
		if (TextUtils.equals(groupName, groupToCompare.getGroupName()) && TextUtils.equals(groupId, groupToCompare.getId()) 
				&& TextUtils.equals(accountName, groupToCompare.getAccountName()) 
				&& TextUtils.equals(accountType, groupToCompare.getAccountType())
				&& isSystemGroup == groupToCompare.isSystemGroup()) {
			isEquals = true;
		}
		return isEquals;
	}
}
