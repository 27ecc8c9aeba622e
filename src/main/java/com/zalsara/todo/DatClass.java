package com.zalsara.todo;

import java.io.Serializable;

/**
 * One class record with its sync settings. It travels inside SyncObject as an intent extra, so it
 * is Serializable. A rowid below 0 marks a record that is not stored yet.
 */
public class DatClass implements Serializable {

	public String class1 = "";
	public String notes = "";
	public int syncService = 0;
	public String syncAccount = "";
	public String syncPassword = "";
	public int syncType = 0;
	public String syncList = "";
	public String syncListId = "";
	public int syncPriority = 2;
	public int syncPeriodicity = 0;
	public long syncTime = 0;
	public long rowid = -1;

	// counters read by Database.readCountsClass
	public int countItems = 0;
	public int maxPriority = 0;
	public int minDate = 0;

	public DatClass(String theClass) {
		class1 = theClass;
	}
}
