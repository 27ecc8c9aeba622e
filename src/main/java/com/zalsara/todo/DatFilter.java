package com.zalsara.todo;

/**
 * The filter of the task list, static and shared by all screens. Dates are yyyymmdd ints, 0
 * meaning no bound.
 */
public class DatFilter {

	public static String class1 = "";
	public static String category = "";
	public static String task = "";
	public static int priority = 0;
	public static int sort = 0;
	public static int dueFrom = 0;
	public static int dueTo = 0;
	public static int startFrom = 0;
	public static int startTo = 0;
	public static int endFrom = 0;
	public static int endTo = 0;

	// finished tasks listed at most (a page), grown by "more"
	public static int maxTasks = 20;
	// set by Database.readTasks when the listing stopped before the last row
	public static boolean moreTasks = false;
	public static boolean onlyFinished = false;
	public static boolean allTasks = false;

	public static void clear() {
		class1 = "";
		category = "";
		task = "";
		priority = 0;
		sort = 0;
		dueFrom = 0;
		dueTo = 0;
		startFrom = 0;
		startTo = 0;
		endFrom = 0;
		endTo = 0;
	}
}
