package com.zalsara.todo;

import java.io.Serializable;

/**
 * One task. Dates are yyyymmdd and times hhmmss00 ints, 0 meaning unset. Priority 0 is a finished
 * task. It travels inside SyncObject as an intent extra, so it is Serializable.
 */
public class DatTask implements Serializable {

	public String class1 = "";
	public String category = "";
	public String task = "";
	public String notes = "";
	public String solution = "";
	// null until the task is synced
	public String syncId = null;
	public int priority = 0;
	public int dueDate = 0;
	public int dueTime = 0;
	public int startDate = 0;
	public int endDate = 0;
	public int duration = 0;
	public int progress = 0;
	public int repUnit = 0;
	public int repPeriod = 0;
	public int status = 0;
	public long modifTime = 0;
	public long syncTime = 0;
	public long rowid = -1;

	// group header set by Database.getTasks: -1 none, else the index into Main.colorTitle
	public int titlePriority = 0;
}
