package com.zalsara.todo;

/**
 * One category of a class. A rowid below 0 marks a record that is not stored yet.
 */
public class DatCategory {

	public String class1 = "";
	public String category = "";
	public String notes = "";
	public long rowid = -1;

	// counters read by Database.readCountsCategory
	public int countItems = 0;
	public int maxPriority = 0;
	public int minDate = 0;

	public DatCategory(String theClass, String theCategory) {
		class1 = theClass;
		category = theCategory;
	}
}
