/*
 * Keeps a to-do list in an SQLite database of three tables (CLASSES, CATEGORIES and TASKS) and
 * offers the inserts, updates, deletes and queries the app runs on them. Most writes open and
 * close a transaction on Main.sync, while reads and some writes go through the static db handle
 * that the constructor opens. All methods share static scratch state (values, where and the
 * whereArgs arrays), so each call overwrites what the previous one left there. Write methods
 * return 0, DB_ERROR_FULL, DB_ERROR_CONSTRAINT or -1, and some failures also set lastError.
 * getTasks turns the DatFilter settings into a WHERE clause, hands it to readTasks, and then
 * regroups the pending rows under heading levels.
 */
package com.zalsara.todo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Vector;

public class Database
	extends
		SQLiteOpenHelper {
	
	/**
	 * Return codes of the write methods. Success is 0 and any other failure is -1, so these two
	 * stay positive to keep them apart from both.
	 */
	public static final int DB_ERROR_CONSTRAINT = 1;
	public static final int DB_ERROR_FULL = 2;
	
	private static final String DATABASE_NAME = "gbizTodo.db";
	private static final int DATABASE_VERSION = 1;
	/**
	 * Copied into Main.updateVersion only when onCreate builds fresh tables.
	 */
	private static final int UPDATE_VERSION = 1;

	/**
	 * Shared handle for reads and for writes made without the sync flag. Each new Database
	 * instance replaces it.
	 */
	public static SQLiteDatabase db;
	/**
	 * One ContentValues reused by every write, so each write clears it before filling it.
	 */
	private static ContentValues values = new ContentValues();
	/**
	 * Shared WHERE text. updateClass and updateCategory reuse it after their first statement, so
	 * it must not be changed between those steps.
	 */
	private static String where;
	/**
	 * Set by readTasks to whichever fixed-size array matches the number of placeholders.
	 */
	private static String whereArgs[];
	private static String whereArgs1[] = new String[1];
	private static String whereArgs2[] = new String[2];
	private static String whereArgs3[] = new String[3];
	private static String whereArgs4[] = new String[4];
	/**
	 * Staging area for up to six query arguments. getTasks and getTask fill it, and readTasks
	 * copies the first selArgs entries out of it.
	 */
	private static String whereArgs6[] = new String[6];
	
	/**
	 * Holds the text of the last exception caught. Full-database and constraint failures return
	 * codes and leave it unchanged.
	 */
	public static String lastError = "";
	
	/**
	 * getWritableDatabase runs onCreate through SQLiteOpenHelper when the database file is new, so
	 * the tables exist before db is stored.
	 */
	public Database(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		db = getWritableDatabase();
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// CLASS1 is unique in CLASSES, so inserting a class name that already exists throws
		// SQLiteConstraintException, which the insert methods turn into DB_ERROR_CONSTRAINT.
		String sql = "CREATE TABLE CLASSES (" +
			"CLASS1 TEXT," +
			"SYNC_ACCOUNT TEXT," +
			"SYNC_PASSWORD TEXT," +
			"SYNC_LIST TEXT," +
			"SYNC_ID TEXT," +
			"SYNC_SERVICE INTEGER," +
			"SYNC_TYPE INTEGER," +
			"SYNC_PRIORITY INTEGER," +
			"SYNC_PERIODICITY INTEGER," +
			"SYNC_TIME INTEGER," +
			"NOTES TEXT);";
		db.execSQL(sql);
		sql = "CREATE UNIQUE INDEX CLASSES_PRI ON CLASSES (CLASS1);";
		db.execSQL(sql);

		sql = "CREATE TABLE CATEGORIES (" +
			"CLASS1 TEXT," +
			"CATEGORY TEXT," +
			"NOTES TEXT);";
		db.execSQL(sql);
		// A category name is unique only within its class, so two classes can each hold a category
		// with the same name.
		sql = "CREATE UNIQUE INDEX CATEGORIES_PRI ON CATEGORIES (CLASS1, CATEGORY);";
		db.execSQL(sql);
		
		sql = "CREATE TABLE TASKS (" +
			"CLASS1 TEXT," +
			"CATEGORY TEXT," +
			"TASK TEXT," +
			"NOTES TEXT," +
			"SOLUTION TEXT," +
			"SYNC_ID TEXT," +
			"PRIORITY INTEGER," +
			"DUE_DATE INTEGER," +
			"DUE_TIME INTEGER," +
			"START_DATE INTEGER," +
			"END_DATE INTEGER," +
			"DURATION INTEGER," +
			"PROGRESS INTEGER," +
			"REP_UNIT INTEGER," +
			"REP_PERIOD INTEGER," +
			"MODIF_TIME INTEGER," +
			"SYNC_TIME INTEGER," +
			"STATUS INTEGER);";
		// TASKS has no unique index, so duplicate tasks are allowed. Rows are identified by ROWID
		// or SYNC_ID.
		db.execSQL(sql);
		
		// The column order matches the DUE_DATE ASC, PRIORITY DESC, TASK ASC sort that the task
		// lists use.
		sql = "CREATE INDEX TASKS_S1 ON TASKS (CLASS1, CATEGORY, DUE_DATE ASC, PRIORITY DESC, TASK ASC);";
		db.execSQL(sql);
		sql = "CREATE INDEX TASKS_S2 ON TASKS (DUE_DATE ASC, PRIORITY DESC, TASK ASC);";
		db.execSQL(sql);
		
		Main.updateVersion = UPDATE_VERSION;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onCreate(db);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
	}

	public int insertClass(DatClass dat) {
		try {
			Main.sync.beginTransaction();
			values.clear();
			// The row id comes from Main.sync.getRowid instead of being assigned by SQLite, so it
			// can be given in advance.
			values.put("ROWID", Main.sync.getRowid(dat.rowid));
			values.put("CLASS1", dat.class1);
			values.put("NOTES", dat.notes);
			values.put("SYNC_SERVICE", dat.syncService);
			values.put("SYNC_ACCOUNT", dat.syncAccount);
			values.put("SYNC_PASSWORD", dat.syncPassword);
			values.put("SYNC_TYPE", dat.syncType);
			values.put("SYNC_TIME", dat.syncTime);
			values.put("SYNC_LIST", dat.syncList);
			values.put("SYNC_ID", dat.syncListId);
			values.put("SYNC_PRIORITY", dat.syncPriority);
			values.put("SYNC_PERIODICITY", dat.syncPeriodicity);
			// insertOrThrow raises the SQLite exceptions that the catch blocks below map to return
			// codes. A plain insert would only return -1.
			Main.sync.insertOrThrow("CLASSES", null, values);
			Main.sync.setTransactionSuccessful();
			return 0;
		}
		catch (SQLiteFullException e) {
			return DB_ERROR_FULL;
		}
		catch (SQLiteConstraintException e) {
			return DB_ERROR_CONSTRAINT;
		}
		catch (Throwable e) {
			lastError = e.toString();
			return -1;
		}
		finally {
			// Runs on every path. When an exception skipped setTransactionSuccessful, the
			// transaction is ended without being marked successful.
			Main.sync.endTransaction();
		}
	}

	/**
	 * Renames or edits a class and moves its categories and tasks to the new name in one
	 * transaction. The rows are matched by the old class name.
	 */
	public int updateClass(DatClass oldDat, DatClass newDat) {
		try {
			Main.sync.beginTransaction();

			try {
				values.clear();
				values.put("CLASS1", newDat.class1);
				values.put("NOTES", newDat.notes);
				values.put("SYNC_SERVICE", newDat.syncService);
				values.put("SYNC_ACCOUNT", newDat.syncAccount);
				values.put("SYNC_PASSWORD", newDat.syncPassword);
				values.put("SYNC_TYPE", newDat.syncType);
				values.put("SYNC_TIME", newDat.syncTime);
				values.put("SYNC_LIST", newDat.syncList);
				values.put("SYNC_ID", newDat.syncListId);
				values.put("SYNC_PRIORITY", newDat.syncPriority);
				values.put("SYNC_PERIODICITY", newDat.syncPeriodicity);
				
				where = "CLASS1=?";
				whereArgs1[0] = oldDat.class1;
				// If newDat.class1 already belongs to another row, the unique index makes this
				// update throw.
				Main.sync.update("CLASSES", values, where, whereArgs1);
			}
			catch (SQLiteConstraintException e) {
				// When the new name is taken, the old class row is dropped and the existing row
				// keeps its own settings. The categories and tasks below still move to that name,
				// which merges two classes into one. where and whereArgs1 still hold the old name
				// here.
				Main.sync.delete("CLASSES", where, whereArgs1);
			}
			
			// Only CLASS1 is written to the child tables. The WHERE text and its argument still
			// select the old name.
			values.clear();
			values.put("CLASS1", newDat.class1);
			// If both classes hold a category of the same name, this update breaks the CATEGORIES
			// unique index. The outer catch then returns DB_ERROR_CONSTRAINT.
			Main.sync.update("CATEGORIES", values, where, whereArgs1);
			Main.sync.update("TASKS", values, where, whereArgs1);
			Main.sync.setTransactionSuccessful();
			return 0;
		}
		catch (SQLiteFullException e) {
			return DB_ERROR_FULL;
		}
		catch (SQLiteConstraintException e) {
			return DB_ERROR_CONSTRAINT;
		}
		catch (Throwable e) {
			lastError = e.toString();
			return -1;
		}
		finally {
			Main.sync.endTransaction();
		}
	}

	public int updateSync(int type, long rowid, long syncTime) {
		// A type of 0 selects CLASSES, and any other value selects TASKS. The row is matched by
		// ROWID.
		String table = (type == 0) ? "CLASSES" : "TASKS";
		Log.d("gbaTodoA", "updateSync " + table);
		try {
			Main.sync.beginTransaction();

			values.clear();
			values.put("SYNC_TIME", syncTime);
			where = "ROWID=?";
			whereArgs1[0] = String.valueOf(rowid);
			Main.sync.update(table, values, where, whereArgs1);
			Main.sync.setTransactionSuccessful();
			return 0;
		}
		catch (SQLiteFullException e) {
			return DB_ERROR_FULL;
		}
		catch (SQLiteConstraintException e) {
			return DB_ERROR_CONSTRAINT;
		}
		catch (Throwable e) {
			lastError = e.toString();
			return -1;
		}
		finally {
			Main.sync.endTransaction();
		}
	}

	/**
	 * Deletes the class with its categories and tasks in one transaction. Every exception maps to
	 * -1, including a full database.
	 */
	public int deleteClass(DatClass dat) {
		try {
			Main.sync.beginTransaction();
			where = "CLASS1=?";
			whereArgs1[0] = dat.class1;
			Main.sync.delete("CLASSES", where, whereArgs1);
			Main.sync.delete("CATEGORIES", where, whereArgs1);
			Main.sync.delete("TASKS", where, whereArgs1);
			Main.sync.setTransactionSuccessful();
			return 0;
		}
		catch (Throwable e) {
			lastError = e.toString();
			return -1;
		}
		finally {
			Main.sync.endTransaction();
		}
	}
	
	public int insertCategory(DatCategory dat) {
		try {
			Main.sync.beginTransaction();
			values.clear();
			values.put("ROWID", Main.sync.getRowid(dat.rowid));
			values.put("CLASS1", dat.class1);
			values.put("CATEGORY", dat.category);
			values.put("NOTES", dat.notes);
			Main.sync.insertOrThrow("CATEGORIES", null, values);
			Main.sync.setTransactionSuccessful();
			return 0;
		}
		catch (SQLiteFullException e) {
			return DB_ERROR_FULL;
		}
		catch (SQLiteConstraintException e) {
			return DB_ERROR_CONSTRAINT;
		}
		catch (Throwable e) {
			lastError = e.toString();
			return -1;
		}
		finally {
			Main.sync.endTransaction();
		}
	}

	/**
	 * Works like updateClass, keyed by the (CLASS1, CATEGORY) pair. A rename onto an existing pair
	 * drops the old row, and its tasks join the existing category.
	 */
	public int updateCategory(DatCategory oldDat, DatCategory newDat) {
		try {
			Main.sync.beginTransaction();

			try {
				values.clear();
				values.put("CLASS1", newDat.class1);
				values.put("CATEGORY", newDat.category);
				values.put("NOTES", newDat.notes);
				
				where = "CLASS1=? AND CATEGORY=?";
				whereArgs2[0] = oldDat.class1;
				whereArgs2[1] = oldDat.category;
				Main.sync.update("CATEGORIES", values, where, whereArgs2);
			}
			catch (SQLiteConstraintException e) {
				Main.sync.delete("CATEGORIES", where, whereArgs2);
			}
			
			values.clear();
			values.put("CLASS1", newDat.class1);
			values.put("CATEGORY", newDat.category);
			// Tasks still matched by the old pair get both the new class and the new category, so
			// a category can move to another class.
			Main.sync.update("TASKS", values, where, whereArgs2);
			Main.sync.setTransactionSuccessful();
			return 0;
		}
		catch (SQLiteFullException e) {
			return DB_ERROR_FULL;
		}
		catch (SQLiteConstraintException e) {
			return DB_ERROR_CONSTRAINT;
		}
		catch (Throwable e) {
			lastError = e.toString();
			return -1;
		}
		finally {
			Main.sync.endTransaction();
		}
	}

	public int deleteCategory(DatCategory dat) {
		try {
			Main.sync.beginTransaction();
			where = "CLASS1=? AND CATEGORY=?";
			whereArgs2[0] = dat.class1;
			whereArgs2[1] = dat.category;
			Main.sync.delete("CATEGORIES", where, whereArgs2);
			Main.sync.delete("TASKS", where, whereArgs2);
			Main.sync.setTransactionSuccessful();
			return 0;
		}
		catch (Throwable e) {
			lastError = e.toString();
			return -1;
		}
		finally {
			Main.sync.endTransaction();
		}
	}
	
	/**
	 * sync picks Main.sync or db for both the transaction and the insert. The row id comes from
	 * Main.sync.getRowid either way.
	 */
	public int insertTask(DatTask dat, boolean sync) {
		try {
			if (sync)
				Main.sync.beginTransaction();
			else
				db.beginTransaction();
			
			values.clear();
			values.put("ROWID", Main.sync.getRowid(dat.rowid));
			values.put("CLASS1", dat.class1);
			values.put("CATEGORY", dat.category);
			values.put("TASK", dat.task);
			values.put("NOTES", dat.notes);
			values.put("SOLUTION", dat.solution);
			values.put("PRIORITY", dat.priority);
			values.put("DUE_DATE", dat.dueDate);
			values.put("DUE_TIME", dat.dueTime);
			values.put("START_DATE", dat.startDate);
			values.put("END_DATE", dat.endDate);
			values.put("STATUS", dat.status);
			values.put("DURATION", dat.duration);
			values.put("PROGRESS", dat.progress);
			values.put("REP_UNIT", dat.repUnit);
			values.put("REP_PERIOD", dat.repPeriod);
			values.put("MODIF_TIME", dat.modifTime);
			values.put("SYNC_TIME", dat.syncTime);
			values.put("SYNC_ID", dat.syncId);
			
			if (sync) {
				Main.sync.insertOrThrow("TASKS", null, values);
				Main.sync.setTransactionSuccessful();
			}
			else {
				db.insertOrThrow("TASKS", null, values);
				db.setTransactionSuccessful();
			}
			return 0;
		}
		catch (SQLiteFullException e) {
			return DB_ERROR_FULL;
		}
		catch (SQLiteConstraintException e) {
			return DB_ERROR_CONSTRAINT;
		}
		catch (Throwable e) {
			lastError = e.toString();
			// Only this write prints the stack trace as well as storing lastError.
			e.printStackTrace();
			return -1;
		}
		finally {
			if (sync)
			  Main.sync.endTransaction();
			else
			  db.endTransaction();
		}
	}

	/**
	 * The row is matched by oldDat.rowid alone, so the new values may change every column. ROWID
	 * itself is never written.
	 */
	public int updateTask(DatTask oldDat, DatTask newDat, boolean sync) {
		try {
			if (sync)
				Main.sync.beginTransaction();
			else
				db.beginTransaction();
			
			values.clear();
			values.put("CLASS1", newDat.class1);
			values.put("CATEGORY", newDat.category);
			values.put("TASK", newDat.task);
			values.put("NOTES", newDat.notes);
			values.put("SOLUTION", newDat.solution);
			values.put("PRIORITY", newDat.priority);
			values.put("DUE_DATE", newDat.dueDate);
			values.put("DUE_TIME", newDat.dueTime);
			values.put("START_DATE", newDat.startDate);
			values.put("END_DATE", newDat.endDate);
			values.put("STATUS", newDat.status);
			values.put("DURATION", newDat.duration);
			values.put("PROGRESS", newDat.progress);
			values.put("REP_UNIT", newDat.repUnit);
			values.put("REP_PERIOD", newDat.repPeriod);
			values.put("MODIF_TIME", newDat.modifTime);
			values.put("SYNC_TIME", newDat.syncTime);
			values.put("SYNC_ID", newDat.syncId);
			
			where = "ROWID=?";
			whereArgs1[0] = String.valueOf(oldDat.rowid);
			if (sync) {
				Main.sync.update("TASKS", values, where, whereArgs1);
				Main.sync.setTransactionSuccessful();
			}
			else {
				db.update("TASKS", values, where, whereArgs1);
				db.setTransactionSuccessful();
			}
			return 0;
		}
		catch (SQLiteFullException e) {
			return DB_ERROR_FULL;
		}
		catch (SQLiteConstraintException e) {
			return DB_ERROR_CONSTRAINT;
		}
		catch (Throwable e) {
			lastError = e.toString();
			return -1;
		}
		finally {
			if (sync)
				Main.sync.endTransaction();
			else
				db.endTransaction();
		}
	}
	
	/**
	 * Deletes one task by ROWID. Every exception maps to -1.
	 */
	public int deleteTask(DatTask dat) {
		try {
			Main.sync.beginTransaction();
			where = "ROWID=?";
			whereArgs1[0] = String.valueOf(dat.rowid);
			Main.sync.delete("TASKS", where, whereArgs1);
			Main.sync.setTransactionSuccessful();
			return 0;
		}
		catch (Throwable e) {
			lastError = e.toString();
			return -1;
		}
		finally {
			Main.sync.endTransaction();
		}
	}

	/**
	 * Deletes tasks of the class due on or after fromDate whose SYNC_TIME is older than syncTime.
	 * Tasks with SYNC_TIME 0 are never deleted here. This uses db rather than Main.sync.
	 * Returns the number of tasks deleted, or -1 on failure.
	 */
	public int deleteTasks(String class1, int fromDate, long syncTime) {
		try {
			db.beginTransaction();
			where = "CLASS1=? AND DUE_DATE >= ? AND SYNC_TIME < ? AND SYNC_TIME > 0";
			// Bound arguments are strings, but SQLite gives them the numeric affinity of the
			// INTEGER columns when comparing, so with fromDate 100 a DUE_DATE of 99 is kept and
			// 100 is deleted.
			whereArgs3[0] = class1;
			whereArgs3[1] = String.valueOf(fromDate);
			whereArgs3[2] = String.valueOf(syncTime);
			int rc = db.delete("TASKS", where, whereArgs3);
			db.setTransactionSuccessful();
			return rc;
		}
		catch (Throwable e) {
			lastError = e.toString();
			return -1;
		}
		finally {
			db.endTransaction();
		}
	}

	/**
	 * Returns every class sorted by name. On failure it returns the rows read so far and sets
	 * lastError.
	 */
	public Vector<DatClass> getClasses() {
		Vector<DatClass> rows = new Vector<DatClass>();
		String cols[] = {
				"CLASS1",	// 0
				"SYNC_SERVICE",	// 1
				"SYNC_ACCOUNT",	// 2
				"SYNC_PASSWORD",// 3
				"SYNC_TYPE",	// 4
				"SYNC_LIST",	// 5
				"SYNC_ID",		// 6
				"SYNC_PRIORITY",// 7
				"SYNC_PERIODICITY",// 8
				"SYNC_TIME",	// 9
				"NOTES",		// 10
				"ROWID"			// 11
		};
		try {
			Cursor c = db.query("CLASSES", cols, null, null, null, null, "CLASS1");
			if (c.moveToFirst()) {
				do {
					DatClass dat = new DatClass(c.getString(0));
					dat.syncService = c.getInt(1);
					dat.syncAccount = c.getString(2);
					dat.syncPassword = c.getString(3);
					dat.syncType = c.getInt(4);
					dat.syncList = c.getString(5);
					dat.syncListId = c.getString(6);
					dat.syncPriority = c.getInt(7);
					dat.syncPeriodicity = c.getInt(8);
					dat.syncTime = c.getLong(9);
					dat.notes = c.getString(10);
					dat.rowid = c.getLong(11);
					rows.add(dat);
				} while (c.moveToNext());
			}
			c.close();
		}
		catch (Throwable e) {
			lastError = e.toString();
		}
		return rows;
	}
	
	/**
	 * The WHERE text is built by concatenating the number, so no argument array is needed. Returns
	 * null when no row has that ROWID.
	 */
	public DatClass getClass(long rowid) {
		DatClass dat = null;
		String cols[] = {
				"CLASS1",	// 0
				"SYNC_SERVICE",	// 1
				"SYNC_ACCOUNT",	// 2
				"SYNC_PASSWORD",// 3
				"SYNC_TYPE",	// 4
				"SYNC_LIST",	// 5
				"SYNC_ID",		// 6
				"SYNC_PRIORITY",// 7
				"SYNC_PERIODICITY",// 8
				"SYNC_TIME",	// 9
				"NOTES"			// 10
		};
		String where = "ROWID=" + rowid;
		try {
			Cursor c = db.query("CLASSES", cols, where, null, null, null, null);
			if (c.moveToFirst()) {
				dat = new DatClass(c.getString(0));
				dat.syncService = c.getInt(1);
				dat.syncAccount = c.getString(2);
				dat.syncPassword = c.getString(3);
				dat.syncType = c.getInt(4);
				dat.syncList = c.getString(5);
				dat.syncListId = c.getString(6);
				dat.syncPriority = c.getInt(7);
				dat.syncPeriodicity = c.getInt(8);
				dat.syncTime = c.getLong(9);
				dat.notes = c.getString(10);
				// ROWID is not among the queried columns, so the argument is copied in.
				dat.rowid = rowid;
			}
			c.close();
		}
		catch (Throwable e) {
			lastError = e.toString();
		}
		return dat;
	}
	
	/**
	 * Uses a local where but the shared whereArgs1. Returns null when no class has that name.
	 */
	public DatClass getClass(String class1) {
		DatClass dat = null;
		String cols[] = {
				"CLASS1",	// 0
				"SYNC_SERVICE",	// 1
				"SYNC_ACCOUNT",	// 2
				"SYNC_PASSWORD",// 3
				"SYNC_TYPE",	// 4
				"SYNC_LIST",	// 5
				"SYNC_ID",		// 6
				"SYNC_PRIORITY",// 7
				"SYNC_PERIODICITY",// 8
				"SYNC_TIME",	// 9
				"NOTES",		// 10
				"ROWID"			// 11
		};
		String where = "CLASS1=?";
		whereArgs1[0] = class1;
		try {
			Cursor c = db.query("CLASSES", cols, where, whereArgs1, null, null, null);
			if (c.moveToFirst()) {
				dat = new DatClass(c.getString(0));
				dat.syncService = c.getInt(1);
				dat.syncAccount = c.getString(2);
				dat.syncPassword = c.getString(3);
				dat.syncType = c.getInt(4);
				dat.syncList = c.getString(5);
				dat.syncListId = c.getString(6);
				dat.syncPriority = c.getInt(7);
				dat.syncPeriodicity = c.getInt(8);
				dat.syncTime = c.getLong(9);
				dat.notes = c.getString(10);
				dat.rowid = c.getLong(11);
			}
			c.close();
		}
		catch (Throwable e) {
			lastError = e.toString();
		}
		return dat;
	}
	
	/**
	 * The OR CLASS1='' term also returns categories with an empty class name, so those appear
	 * under every class. This method overwrites the static where.
	 */
	public Vector<DatCategory> getCategories(String class1) {
		Vector<DatCategory> rows = new Vector<DatCategory>();
		String cols[] = {
				"CLASS1",	// 0
				"CATEGORY",	// 1
				"ROWID"		// 2
		};
		where = "CLASS1=? OR CLASS1=''";
		whereArgs1[0] = class1;
		try {
			Cursor c = db.query("CATEGORIES", cols, where, whereArgs1, null, null, "CATEGORY");
			if (c.moveToFirst()) {
				do {
					DatCategory dat = new DatCategory(c.getString(0), c.getString(1));
					dat.rowid = c.getLong(2);
					rows.add(dat);
				} while (c.moveToNext());
			}
			c.close();
		}
		catch (Throwable e) {
			lastError = e.toString();
		}
		return rows;
	}
	
	public DatCategory getCategory(long rowid) {
		DatCategory dat = null;
		String cols[] = {
				"CLASS1",	// 0
				"CATEGORY",	// 1
				"NOTES"		// 2
		};
		String where = "ROWID=" + rowid;
		try {
			Cursor c = db.query("CATEGORIES", cols, where, null, null, null, null);
			if (c.moveToFirst()) {
				// NOTES is read here, while getCategories leaves it unread.
				dat = new DatCategory(c.getString(0), c.getString(1));
				dat.notes = c.getString(2);
				dat.rowid = rowid;
			}
			c.close();
		}
		catch (Throwable e) {
			lastError = e.toString();
		}
		return dat;
	}
	
	/**
	 * Returns -1 when no category matches or the query fails.
	 */
	public long getRowidCategory(String class1, String category) {
		String cols[] = { "ROWID" };
		where = "CLASS1=? AND CATEGORY=?";
		whereArgs2[0] = class1;
		whereArgs2[1] = category;
		long rowid = -1;
		try {
			Cursor c = db.query("CATEGORIES", cols, where, whereArgs2, null, null, null);
			if (c.moveToFirst()) {
				rowid = c.getLong(0);
			}
			c.close();
		}
		catch (Throwable e) {
			lastError = e.toString();
		}
		return rowid;
	}
	
	/**
	 * Builds the task list from DatFilter. Pending tasks (PRIORITY > 0) come first, grouped under
	 * heading levels in titlePriority, and are followed by finished tasks (PRIORITY = 0) when the
	 * filter allows them.
	 */
	public Vector<DatTask> getTasks() {
		Vector<DatTask> rows = new Vector<DatTask>();
		int selArgs = 0;
		String sep = "";
		where = "";
		whereArgs = null;
		// Cleared here, and each readTasks call below sets it again.
		DatFilter.moreTasks = false;
		
		if (DatFilter.class1.length() > 0) {
			where = "CLASS1 LIKE ?";
			// The class filter matches by prefix, so "Work" also selects "Workshop".
			whereArgs6[selArgs++] = DatFilter.class1 + "%";
			sep = " AND ";
		}
		if (DatFilter.category.length() > 0) {
			where += sep + "CATEGORY=?";
			whereArgs6[selArgs++] = DatFilter.category;
			sep = " AND ";
		}
		if (DatFilter.task.length() > 0) {
			where += sep + "(TASK LIKE ? OR NOTES LIKE ? OR SOLUTION LIKE ?)";
			// One search term fills three placeholders, so the text filters use up to five slots
			// of whereArgs6 and the priority argument takes the sixth.
			whereArgs6[selArgs] = "%" + DatFilter.task + "%";
			whereArgs6[selArgs + 1] = whereArgs6[selArgs];
			whereArgs6[selArgs + 2] = whereArgs6[selArgs];
			selArgs += 3;
			sep = " AND ";
		}
		// Saves the text filters without any priority or date condition so that the finished-task
		// query can reuse them together with their argsPrior arguments.
		String clause = where;
		int argsPrior = selArgs;
		String order = null;
		if (DatFilter.onlyFinished == false) {
			// A priority filter p selects tasks of priority p and above. Without one, every
			// pending task is selected.
			if (DatFilter.priority > 0) {
				where += sep + "PRIORITY >= ?";
				whereArgs6[selArgs++] = String.valueOf(DatFilter.priority);
			}
			else {
				where += sep + "PRIORITY > 0";
			}
			sep = " AND ";
			
			// Sort 0 orders by due date, 1 by category and title, and 2 by newest ROWID. Sort 3
			// orders like 0 but keeps only dated tasks. Any other value leaves the order to the
			// database.
			switch (DatFilter.sort) {
			case 0:
				order = "DUE_DATE ASC, PRIORITY DESC, CATEGORY ASC, TASK ASC";
			break;
			case 1:
				order = "CATEGORY ASC, TASK ASC";
			break;
			case 2:
				order = "ROWID DESC";
			break;
			case 3:
				where += sep + "DUE_DATE > 0";
				order = "DUE_DATE ASC, PRIORITY DESC, CATEGORY ASC, TASK ASC";
			break;
			}
			readTasks(rows, where, selArgs, order, 0);
		}
		
		// days / priorities for pending
		int count = rows.size();
		// For sorts 0 and 3, undated tasks come first in descending priority. Each dated task is
		// then moved to just after the undated tasks whose priority is at least its date level.
		// priorFirst[j] holds that insertion index for level j.
		int priorLast = -1;
		int dateLast = 0;
		int priorDay = -1;
		int priorDates[] = Format.getPriorityDates();
		int priorFirst[] = new int[6];
		boolean first = true;
		for (int i = 0; i < count; i++) {
			DatTask task = rows.elementAt(i);

			if (DatFilter.sort == 0 || DatFilter.sort == 3) {
				// Undated pending tasks get a heading at the first task of each priority and -1
				// after it. priorFirst[p] becomes the index just past the last such task.
				if (task.dueDate == 0 && task.priority > 0) {
					if (task.priority == priorLast) {
						task.titlePriority = -1;
					}
					else {
						task.titlePriority = task.priority;
						priorLast = task.priority;
					}
					priorFirst[task.priority] = i + 1;
				}
				else {
					
					// Runs once, at the first dated task. Each level with no undated tasks takes
					// the end index of the next higher level. For example, two priority-5 tasks
					// and one priority-3 task give priorFirst = [3,3,3,3,2,2].
					if (first) {
						for (int j = 5; j > 0; j--) {
							if (priorFirst[j] > priorFirst[j - 1])
								priorFirst[j - 1] = priorFirst[j];
						}
						first = false;
					}
					
					// Only the first task of each due date picks a level: the highest j from 5 to
					// 1 whose priorDates[j] is not before the date, or 2 when none matches. Later
					// tasks with the same date get -1 and reuse that level.
					if (task.dueDate != dateLast) {
						dateLast = task.dueDate;
						priorDay = 2;
						task.titlePriority = priorDay;
						for (int j = 5; j > 0; j--) {
							if (task.dueDate <= priorDates[j]) {
								task.titlePriority = j;
								priorDay = j;
								break;
							}
						}
					}
					else {
						task.titlePriority = -1;
					}
					
					// Removing at i and inserting at an index no greater than i leaves every later
					// element at its old index, so the loop continues correctly. Continuing the
					// example, a level-4 task at index 3 moves to index 2, and priorFirst becomes
					// [4,4,4,4,3,2].
					if (priorDay >= 0) {
						rows.remove(i);
						rows.add(priorFirst[priorDay], task);
						for (int j = priorDay; j >= 0; j--) {
							priorFirst[j]++;
						}
					}
				}
			}
			else {
				// For the other sorts, only the first task of each due date keeps its heading
				// value. Later tasks with the same date get -1.
				if (task.dueDate == dateLast) {
					task.titlePriority = -1;
				}
				else {
					dateLast = task.dueDate;
				}
			}
		}
		
		// Finished tasks are added when only finished tasks are wanted, or when no priority filter
		// is set.
		if (DatFilter.onlyFinished || DatFilter.priority == 0) {
			dateLast = -1;
			int pos = count;
			sep = (clause.length() == 0) ? "" : " AND ";
			where = clause + sep + "PRIORITY = 0";
			order = "END_DATE DESC, CATEGORY ASC, TASK ASC";
			// Caps the total at maxTasks. For example, with 50 allowed and 30 pending tasks, up to
			// 20 finished tasks are added. A remainder of 0 becomes -1 because 0 means no limit to
			// readTasks.
			int max = DatFilter.maxTasks - count;
			if (max == 0) max = -1;
			
			// When the budget is spent, readTasks still sets moreTasks if any finished task
			// exists, because it marks that flag before checking the budget.
			readTasks(rows, where, argsPrior, order,
				(DatFilter.allTasks) ? 0 : max);
			
			count = rows.size();
			// Finished tasks get a heading of 0 at each new END_DATE and -1 after it. Starting
			// dateLast at -1 makes the first one a heading even when its END_DATE is 0.
			for (int i = pos; i < count; i++) {
				DatTask task = rows.elementAt(i);
				if (task.endDate == dateLast) {
					task.titlePriority = -1;
				}
				else {
					dateLast = task.endDate;
					task.titlePriority = 0;
				}
			}
		}
		return rows;
	}
	
	public Vector<DatTask> getTasksSync(DatClass datClass) {
		Vector<DatTask> rows = new Vector<DatTask>();
		where = "CLASS1=? AND SYNC_TIME < MODIF_TIME AND DUE_DATE > " + Format.getDateNow(-8);
		int selArgs = 0;
		whereArgs6[selArgs++] = datClass.class1;
		readTasks(rows, where, selArgs, null, 0);
		return rows;
	}
	
	public Vector<DatTask> getTasksAll() {
		Vector<DatTask> rows = new Vector<DatTask>();
		readTasks(rows, null, 0, "CLASS1, DUE_DATE, DUE_TIME, CATEGORY, TASK", 0);
		return rows;
	}
	
	/**
	 * Dated pending tasks, soonest first, with max passed through to readTasks unchanged.
	 */
	public Vector<DatTask> getTasksDate(int max) {
		Vector<DatTask> rows = new Vector<DatTask>();
		String where = "DUE_DATE>0 AND PRIORITY>0";
		readTasks(rows, where, 0, "DUE_DATE, DUE_TIME, PRIORITY DESC", max);
		return rows;
	}
	
	/**
	 * Binds the first selArgs entries of whereArgs6, so callers fill whereArgs6 first. max 0 means
	 * no limit. A positive max caps the rows added. A negative max returns nothing. DatFilter's
	 * date bounds also apply here, so getTasksSync, getTasksAll and getTasksDate are filtered by
	 * them too.
	 */
	public int readTasks(Vector<DatTask> rows, String where, int selArgs, String order, int max) {
		String cols[] = {
				"CLASS1",	// 0
				"CATEGORY",	// 1
				"TASK",		// 2
				"NOTES",	// 3
				"SOLUTION",	// 4
				"PRIORITY",	// 5
				"DUE_DATE", // 6
				"DUE_TIME",	// 7
				"START_DATE", // 8
				"END_DATE", // 9
				"DURATION", // 10
				"PROGRESS", // 11
				"REP_UNIT", // 12
				"REP_PERIOD", // 13
				"STATUS",	// 14
				"SYNC_TIME", // 15
				"MODIF_TIME", // 16
				"SYNC_ID",	// 17
				"ROWID"		// 18
		};
		
		// The argument array length must equal the number of ? placeholders, so each count gets
		// its own fixed-size array, and five or six get a copy of their length.
		switch (selArgs) {
		case 0:
			whereArgs = null;
		break;
		case 1:
			whereArgs = whereArgs1;
			whereArgs1[0] = whereArgs6[0];
		break;
		case 2:
			whereArgs = whereArgs2;
			whereArgs2[0] = whereArgs6[0];
			whereArgs2[1] = whereArgs6[1];
		break;
		case 3:
			whereArgs = whereArgs3;
			whereArgs3[0] = whereArgs6[0];
			whereArgs3[1] = whereArgs6[1];
			whereArgs3[2] = whereArgs6[2];
		break;
		case 4:
			whereArgs = whereArgs4;
			whereArgs4[0] = whereArgs6[0];
			whereArgs4[1] = whereArgs6[1];
			whereArgs4[2] = whereArgs6[2];
			whereArgs4[3] = whereArgs6[3];
		break;
		default:
			whereArgs = java.util.Arrays.copyOf(whereArgs6, selArgs);
		}
		
		// No limit is a budget that never runs out, so a budget used up (0) stops the reading.
		if (max == 0)
			max = Integer.MAX_VALUE;
		try {
			Cursor c = db.query("TASKS", cols, where, whereArgs, null, null, order);
			if (c.moveToFirst()) {
				boolean abort = false;
				// Set true as soon as the cursor has a row. It goes back to false only when the
				// cursor runs out, so stopping early on the budget leaves it true. For example, 3
				// rows with max 2 stop with moreTasks true.
				DatFilter.moreTasks = true;
				while (abort == false) {
					// The budget is checked and spent before each row is read, so max 2 reads at
					// most two rows.
					if (max-- <= 0)
						break;
					
					DatTask task = new DatTask();
					task.class1 = c.getString(0);
					task.category = c.getString(1);
					task.task = c.getString(2);
					task.notes = c.getString(3);
					task.solution = c.getString(4);
					task.priority = c.getInt(5);
					task.dueDate = c.getInt(6);
					task.dueTime = c.getInt(7);
					task.startDate = c.getInt(8);
					task.endDate = c.getInt(9);
					task.duration = c.getInt(10);
					task.progress = c.getInt(11);
					task.repUnit = c.getInt(12);
					task.repPeriod = c.getInt(13);
					task.status = c.getInt(14);
					task.syncTime = c.getLong(15);
					task.modifTime = c.getLong(16);
					task.syncId = c.getString(17);
					task.rowid = c.getLong(18);
					
					// A date bound is active only when above 0. Any active bound rejects tasks
					// whose date is 0.
					if ((DatFilter.dueFrom > 0 && (task.dueDate == 0 || task.dueDate < DatFilter.dueFrom)) ||
						(DatFilter.dueTo > 0 && (task.dueDate == 0 || task.dueDate > DatFilter.dueTo)) ||
						(DatFilter.startFrom > 0 && (task.startDate == 0 || task.startDate < DatFilter.startFrom)) ||
						(DatFilter.startTo > 0 && (task.startDate == 0 || task.startDate > DatFilter.startTo)) ||
						(DatFilter.endFrom > 0 && (task.endDate == 0 || task.endDate < DatFilter.endFrom)) ||
						(DatFilter.endTo > 0 && (task.endDate == 0 || task.endDate > DatFilter.endTo)))
					{
						// A rejected row gives back the budget it used, so max counts only the
						// rows added.
						max++;
					}
					else
						rows.add(task);
					
					if (c.moveToNext() == false) {
						abort = true;
						DatFilter.moreTasks = false;
					}
				}
			}
			c.close();
		}
		catch (Throwable e) {
			lastError = e.toString();
			// Rows added before the failure stay in the vector.
			return -1;
		}
		
		return 0;
	}
	
	public DatTask getTask(long rowid) {
		where = "ROWID=" + rowid;
		return getTask(where, null, false);
	}
	
	/**
	 * Looks the task up by SYNC_ID first. If that finds nothing, or syncId is null, it falls back
	 * to matching class, category, title, due date and due time.
	 */
	public DatTask getTask(String syncId, DatTask task) {
		DatTask retTask = null;
		
		if (syncId != null) {
			whereArgs1[0] = syncId;
			retTask = getTask("SYNC_ID=?", whereArgs1, false);
		}
		
		if (retTask == null) {
			where = "CLASS1=? AND CATEGORY=? AND TASK=? AND DUE_DATE=? AND DUE_TIME=?";
			whereArgs6[0] = task.class1;
			whereArgs6[1] = task.category;
			whereArgs6[2] = task.task;
			whereArgs6[3] = String.valueOf(task.dueDate);
			whereArgs6[4] = String.valueOf(task.dueTime);
			// The copy gives an array of exactly five entries, one for each placeholder.
			retTask = getTask(where, java.util.Arrays.copyOf(whereArgs6, 5), true);
			Log.d("gbaTodoA", "getTask where " + where + " 0=" + whereArgs6[0] + " 1=" + whereArgs6[1] + " 2=" + whereArgs6[2] + " 3=" + whereArgs6[3] + " 4=" + whereArgs6[4]);
		}
		return retTask;
	}
	
	/**
	 * Returns null when nothing matches or the query fails. With more false it returns the first
	 * row. With more true it moves on while rows have a SYNC_ID, returning the first row without
	 * one, or the last row when every row has one.
	 */
	public DatTask getTask(String where, String[] whereArgs, boolean more) {
		DatTask dat = null;
		String cols[] = {
				"CLASS1",	// 0
				"CATEGORY",	// 1
				"TASK",		// 2
				"NOTES",	// 3
				"SOLUTION",	// 4
				"PRIORITY",	// 5
				"DUE_DATE", // 6
				"DUE_TIME",	// 7
				"START_DATE", // 8
				"END_DATE", // 9
				"DURATION", // 10
				"PROGRESS", // 11
				"REP_UNIT", // 12
				"REP_PERIOD", // 13
				"STATUS",	// 14
				"SYNC_TIME", // 15
				"MODIF_TIME", // 16
				"SYNC_ID",	// 17
				"ROWID"		// 18
		};
		
		try {
				Cursor c = db.query("TASKS", cols, where, whereArgs, null, null, null);
				if (c.moveToFirst()) {
					boolean abort = false;
					while (abort == false) {
						dat = new DatTask();
						dat.class1 = c.getString(0);
						dat.category = c.getString(1);
						dat.task = c.getString(2);
						dat.notes = c.getString(3);
						dat.solution = c.getString(4);
						dat.priority = c.getInt(5);
						dat.dueDate = c.getInt(6);
						dat.dueTime = c.getInt(7);
						dat.startDate = c.getInt(8);
						dat.endDate = c.getInt(9);
						dat.duration = c.getInt(10);
						dat.progress = c.getInt(11);
						dat.repUnit = c.getInt(12);
						dat.repPeriod = c.getInt(13);
						dat.status = c.getInt(14);
						dat.syncTime = c.getLong(15);
						dat.modifTime = c.getLong(16);
						dat.syncId = c.getString(17);
						dat.rowid = c.getLong(18);
						
						if (more == false || dat.syncId == null || c.moveToNext() == false)
							abort = true;
					}
				}
				else {
					Log.d("gbaTodoA", "where=" + where);
					if (whereArgs != null) {
						for (String s : whereArgs)
							Log.d("gbaTodoA", "args=" + s);
					}
				}
				c.close();
		}
		catch (Throwable e) {
			lastError = e.toString();
		}
		return dat;
	}
	
	public void readCountsCategory(DatCategory dat) {
		// Tasks with an empty class name are counted in every class's category of the same name.
		String args[] = { dat.class1, dat.category };
		// Reset first, so a failed query leaves zeros instead of old values.
		dat.countItems = 0;
		dat.maxPriority = 0;
		dat.minDate = 0;
		// An aggregate query without GROUP BY returns one row even when no task matches, so
		// moveToFirst succeeds and COUNT gives 0.
		String sql = "SELECT COUNT(*), MAX(PRIORITY) FROM TASKS WHERE " +
			"(CLASS1 = '' OR CLASS1=?) AND CATEGORY=? AND PRIORITY > 0";
		try {
			Cursor c = db.rawQuery(sql, args);
			if (c.moveToFirst()) {
				dat.countItems = c.getInt(0);
				dat.maxPriority = c.getInt(1);
			}
			c.close();
		}
		catch (Throwable e) {
			lastError = e.toString();
		}
		
		// DUE_DATE > 0 keeps undated tasks out of the minimum.
		sql = "SELECT MIN(DUE_DATE) FROM TASKS WHERE " +
			"(CLASS1 = '' OR CLASS1=?) AND CATEGORY=? AND PRIORITY > 0 AND DUE_DATE > 0";
		try {
			Cursor c = db.rawQuery(sql, args);
			if (c.moveToFirst()) {
				dat.minDate = c.getInt(0);
			}
			c.close();
		}
		catch (Throwable e) {
			lastError = e.toString();
		}
	}
	
	/**
	 * Same counts as readCountsCategory for a whole class. Tasks with an empty class name are not
	 * included here.
	 */
	public void readCountsClass(DatClass dat) {
		String args[] = { dat.class1 };
		dat.countItems = 0;
		dat.maxPriority = 0;
		dat.minDate = 0;
		String sql = "SELECT COUNT(*), MAX(PRIORITY) FROM TASKS WHERE " +
			"CLASS1=? AND PRIORITY > 0";
		try {
			Cursor c = db.rawQuery(sql, args);
			if (c.moveToFirst()) {
				dat.countItems = c.getInt(0);
				dat.maxPriority = c.getInt(1);
			}
			c.close();
		}
		catch (Throwable e) {
			lastError = e.toString();
		}
		
		sql = "SELECT MIN(DUE_DATE) FROM TASKS WHERE " +
			"CLASS1=? AND PRIORITY > 0 AND DUE_DATE > 0";
		try {
			Cursor c = db.rawQuery(sql, args);
			if (c.moveToFirst()) {
				dat.minDate = c.getInt(0);
			}
			c.close();
		}
		catch (Throwable e) {
			lastError = e.toString();
		}
	}
	
	public int getCountTasks() {
		String cols[] = { "COUNT(*)" };
		String where = null;
		int value = 0;
		
		try {
			Cursor c = db.query("TASKS", cols, where, null, null, null, null);
			if (c.moveToFirst()) {
				value = c.getInt(0);
			}
			c.close();
		}
		catch (Throwable e) {
			lastError = e.toString();
		}
		return value;
	}
	
	/**
	 * With synch true, only classes whose SYNC_SERVICE is above 0 are counted.
	 */
	public int getCountClasses(boolean synch) {
		String cols[] = { "COUNT(*)" };
		String where = (synch) ? "SYNC_SERVICE > 0" : null;
		int value = 0;
		
		try {
			Cursor c = db.query("CLASSES", cols, where, null, null, null, null);
			if (c.moveToFirst()) {
				value = c.getInt(0);
			}
			c.close();
		}
		catch (Throwable e) {
			lastError = e.toString();
		}
		return value;
	}
}
