/*
 * Serializable entry describing either a named item built from a title alone or a change for a
 * DatClass given by its old and new DatTask. toString chooses the wording from which of datClass,
 * oldTask and newTask are null, and getTitles gathers the titles of a list.
 */
package com.zalsara.todo;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Vector;

public class SyncObject implements Serializable {

	public String title = null;
	public String id = null;
	public DatClass datClass = null;
	public DatTask oldTask = null;
	public DatTask newTask = null;
	public boolean readOnly = true;
	
	public SyncObject(DatClass theClass) {
		datClass = theClass;
	}
	
	public SyncObject(String theTitle) {
		title = theTitle;
		id = "";
	}
	
	public SyncObject(DatClass theClass, DatTask theOld, DatTask theNew) {
		datClass = theClass;
		oldTask = theOld;
		newTask = theNew;
	}
	
	/**
	 * Entries built from a DatClass keep a null title, so they add null to the result.
	 */
	public static Vector<String> getTitles(Vector<SyncObject> list) {
		Vector<String> vect = new Vector<String>();
		Iterator<SyncObject> it = list.iterator();
		while (it.hasNext())
			vect.add(it.next().title);
		return vect;
	}
	
	// describes the kind of change and the affected task, or a calendar by its title
	public String toString() {
		// Example: old and new both set reads "update" with the old task; only new set reads
		// "insert"; neither set reads "feed" with the class.
		if (datClass == null)
			return title;
		else if (oldTask == null && newTask == null)
			return "feed " + datClass.class1;
		else if (oldTask == null)
			return "insert " + newTask.task;
		else if (newTask == null)
			return "delete " + oldTask.task;
		else
			return "update " + oldTask.task;
	}

}
