/*
 * Contract for a stored list of Number values that can be read, replaced whole, added to, removed
 * from and cleared, with shared JSON key names.
 */
package com.lorsatec.grouptext.access;

import com.lorsatec.grouptext.core.Number;

import java.util.ArrayList;

public interface NumbersDatabase {
	static final String TYPE_KEY = "type";
	static final String NAME_KEY = "name";
	static final String NUMBER_KEY = "number";
	static final String ID_KEY = "id";
	
	public ArrayList<Number> getNumbers();
	
	public void add(Number value); 
	
	public void remove(Number value);
	
	public void clear();
	
	public void setNumbers(ArrayList<Number> values);
}
