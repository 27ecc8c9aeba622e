/*
 * Moves the task database to and from text files and writes task lists as HTML. importItems reads
 * tab-separated lines, each starting with "T" for a task or "L" for a class, and inserts or
 * updates rows through Main.db. exportItems writes the same layout with classes first, so its
 * output can be read back by importItems. Both use app-private storage when Main.exportDirectory
 * is 0 and otherwise resolve a path through getImportFile or getExportFile, which also set
 * Main.dirName. Errors come back as -1, with the exception kept in Main.errorThrowable and a hint
 * in Main.errorMessage.
 */
package com.zalsara.todo;

import android.app.Activity;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Vector;

public class Files 
{
	private static final String LOG = "File";
	/**
	 * Reset and then incremented once per task by exportList, so after a call it holds how many
	 * tasks were written to the HTML page.
	 */
	static public int count = 0;
	static public int lines = 0;
	static public String DEFAULT_EXTENSION = ".txt"; 

	/**
	 * Returns how many tasks were inserted or updated plus how many classes were newly inserted,
	 * or -1 on any error. Rows stored before a failing line stay in the database.
	 */
	public static int importItems(Activity activity, final String fileName, boolean includeFinished)
	{
		int rc = 0;
		String line = null;
		BufferedReader r = null;
		
		// Sync is off while rows are written and is switched back on in the finally block, whether
		// the import succeeds or fails.
		Main.sync.setEnabled(false);
		try 
		{
			FileInputStream file = null;
			if (Main.exportDirectory == 0)
			{
				file = activity.openFileInput (fileName);
			}
			else
			{
				File importFile = Files.getImportFile(fileName);
				file = new FileInputStream (importFile);
			}
			r = new BufferedReader (new FileReader (file.getFD ()));
			
			while (true)
			{
				line = r.readLine();
				if (line == null) break;
				
				// Backslashes stand for line breaks inside a field, as exportItems writes them, so
				// they become newlines again before the tab split. String.split drops trailing
				// empty fields, which is why the optional trailing columns are guarded by checks
				// on n.
				String[] params = line.replace ("\\", "\n").split ("\t");
				int n = params.length;
				if (params [0].equals ("T")) 
				{
					DatTask dat = new DatTask ();
					dat.class1 = params [1];
					dat.category = params [2];
					dat.task = params [3];
					dat.notes = params [4];
					dat.solution = params [5];
					dat.syncId = params [6];
					dat.priority = Integer.parseInt (params [7]);
					dat.dueDate = Integer.parseInt (params [8]);
					dat.dueTime = Integer.parseInt (params [9]);
					dat.startDate = Integer.parseInt (params [10]);
					dat.endDate = Integer.parseInt (params [11]);
					dat.duration = Integer.parseInt (params [12]);
					dat.progress = Integer.parseInt (params [13]);
					dat.repUnit   = Integer.parseInt (params [14]);
					dat.repPeriod = Integer.parseInt (params [15]);
					dat.modifTime = Long.parseLong (params [16]);
					dat.syncTime = Long.parseLong (params [17]);
					dat.status = Integer.parseInt (params [18]);
					// The rowid column is optional; a line with only 19 fields keeps the task's
					// default rowid.
					if (n > 19) dat.rowid = Long.parseLong (params [19]);
					
					// A category unknown for the task's class is created first, so the stored task
					// refers to an existing category. An empty category creates nothing.
					if (dat.category.length() > 0)
					{
						long rowid_category = Main.db.getRowidCategory (dat.class1, dat.category);
						if (rowid_category < 0)
						{
							DatCategory category = new DatCategory (dat.class1, dat.category);
							Main.db.insertCategory (category);
						}
					}

					// Tasks with priority 0 or below are skipped unless includeFinished is true.
					if (dat.priority > 0 || includeFinished)
					{
						// An existing task returned by getTask is overwritten with the imported
						// values; otherwise the task is inserted. Both cases count toward the
						// result.
						DatTask datCurrent = Main.db.getTask (null, dat);
						if (datCurrent == null) 
						{
							Main.db.insertTask (dat, false);
							rc ++;
						}
						else
						{
							Main.db.updateTask (datCurrent, dat, false);
							rc ++;
						}
					}
				}
				else if (params [0].equals ("L")) 
				{
					// Columns 10 to 12 are optional. A class whose name already exists is left
					// unchanged and is not counted.
					DatClass dat = new DatClass (params [1]);
					dat.syncService  = Integer.parseInt (params [2]);
					dat.syncType     = Integer.parseInt (params [3]);
					dat.syncAccount  = params [4];
					dat.syncPassword = params [5];
					dat.syncList     = params [6];
					dat.syncPriority = Integer.parseInt (params [7]);
					dat.syncPeriodicity = Integer.parseInt (params [8]);
					dat.syncTime = Long.parseLong (params [9]);
					if (n > 10) dat.syncListId = params [10];
					if (n > 11) dat.notes = params [11];
					if (n > 12) dat.rowid = Long.parseLong (params [12]);
					
					DatClass datCurrent = Main.db.getClass (dat.class1);
					if (datCurrent == null) 
					{
						Main.db.insertClass (dat); 
						rc ++;
					}
				}
			}
			
			r.close();
		} 
		catch (Throwable e) 
		{
			Main.errorThrowable = e;
			// The line being parsed when the failure happened becomes the error message. It stays
			// null if opening the file failed before any line was read.
			Main.errorMessage = line;
			return -1;
		}
		finally
		{
			Main.sync.setEnabled(true);
			// On success the reader is already closed and this second close does nothing; it
			// matters when an exception skipped the close above.
			try { if (r != null) r.close (); } catch (Throwable e) {}
		}
		
		return rc;
	}

	/**
	 * Returns the number of lines written (classes plus tasks) or -1 on error.
	 */
	public static int exportItems(Activity activity, final String fileName, int fromDate, boolean deletePrio0)
	{
		int rc = 0;
		BufferedWriter w = null;
		
		try 
		{
			FileOutputStream f = null;
			if (Main.exportDirectory == 0)
			{
				f = activity.openFileOutput (fileName, Activity.MODE_PRIVATE);
			}
			else
			{
				File exportFile = Files.getExportFile(fileName);
				f = new FileOutputStream (exportFile);
			}
			w = new BufferedWriter (new FileWriter (f.getFD ()) );

			// Each class line has 13 columns in the same order that importItems reads them back.
			Vector<DatClass> listClass = Main.db.getClasses ();
			for (DatClass dat : listClass)
			{
				w.append ('L');
				w.append ('\t');
				w.append (dat.class1);
				w.append ('\t');
				w.append (String.valueOf (dat.syncService));
				w.append ('\t');
				w.append (String.valueOf (dat.syncType));
				w.append ('\t');
				w.append (dat.syncAccount);
				w.append ('\t');
				// a file on the SD card is open to other apps: the password stays in private storage only
				w.append (Main.exportDirectory == 0 ? dat.syncPassword : "");
				w.append ('\t');
				w.append (dat.syncList);
				w.append ('\t');
				w.append (String.valueOf (dat.syncPriority));
				w.append ('\t');
				w.append (String.valueOf (dat.syncPeriodicity));
				w.append ('\t');
				w.append (String.valueOf (dat.syncTime));
				w.append ('\t');
				w.append (dat.syncListId);
				w.append ('\t');
				String notes = dat.notes;
				// Newlines become backslashes so each record stays on one line; importItems
				// reverses this.
				notes = notes.replace ("\n", "\\");
				w.append (notes);
				w.append ('\t');
				w.append (String.valueOf (dat.rowid));
				w.newLine ();

				rc++;
			}
			
			Vector<DatTask> listTask = Main.db.getTasksAll ();
			for (DatTask dat : listTask)
			{
				// Each task line has 20 columns, matching indices 0 to 19 in importItems.
				w.append ('T');
				w.append ('\t');
				w.append (dat.class1);
				w.append ('\t');
				w.append (dat.category);
				w.append ('\t');
				w.append (dat.task);
				w.append ('\t');
				String notes = dat.notes;
				notes = notes.replace ("\n", "\\");
				w.append (notes);
				w.append ('\t');
				String solution = dat.solution;
				solution = solution.replace ("\n", "\\");
				w.append (solution);
				w.append ('\t');
				w.append (dat.syncId);
				w.append ('\t');
				w.append (String.valueOf (dat.priority));
				w.append ('\t');
				w.append (String.valueOf (dat.dueDate));
				w.append ('\t');
				w.append (String.valueOf (dat.dueTime));
				w.append ('\t');
				w.append (String.valueOf (dat.startDate));
				w.append ('\t');
				w.append (String.valueOf (dat.endDate));
				w.append ('\t');
				w.append (String.valueOf (dat.duration));
				w.append ('\t');
				w.append (String.valueOf (dat.progress));
				w.append ('\t');
				w.append (String.valueOf (dat.repUnit));
				w.append ('\t');
				w.append (String.valueOf (dat.repPeriod));
				w.append ('\t');
				w.append (String.valueOf (dat.modifTime));
				w.append ('\t');
				w.append (String.valueOf (dat.syncTime));
				w.append ('\t');
				w.append (String.valueOf (dat.status));
				w.append ('\t');
				w.append (String.valueOf (dat.rowid));
				w.newLine ();

				rc++;
			}

			w.close();
			
			// Deletion runs only after the file has been written and closed. Any exception while
			// writing skips it, so tasks are never removed without having been saved first.
			if (deletePrio0)
			{
				for (DatTask dat : listTask)
				{
					if (dat.priority == 0)
						Main.db.deleteTask (dat);
				}
			}
		} 
		catch (Throwable e) 
		{
			Main.errorThrowable = e;
			Main.errorMessage = "";
			rc = -1;
		}
		finally
		{
			try { if (w != null) w.close (); } catch (Throwable e) {}
		}
		
		return rc;
	}
	
	public static File getImportFile (String fileName)
	{
		File file = null;
		
		if (fileName.charAt (0) == File.separatorChar)
		{
			Main.dirName = "";
			file = new File (fileName);
		}
		else 
		{
			// search fileName in ext. sdcard and preferences
	        Main.dirName = Environment.getExternalStorageDirectory ().toString();
	        file = new File (Main.dirName, fileName);

			if (!file.isFile ())
			{
		        if (Main.exportDir.length() > 0)
		        {
		        	if (Main.exportDir.charAt (0) == File.separatorChar)
		        		Main.dirName = Main.exportDir;
					else 
						Main.dirName += "/" + Main.exportDir;
		        	file = new File (Main.dirName, fileName);
				}
			}
		}
		
		return file;
	}

	/**
	 * Unlike getImportFile, nothing is checked for existence. A relative name always goes under
	 * Main.exportDir when that is set, and the folder is created. Main.exportPath receives the
	 * absolute path.
	 */
	public static File getExportFile (String fileName)
	{
		File file = null;
		
		Main.dirName = "";
		if (fileName.charAt (0) == File.separatorChar)
		{
			file = new File (fileName);
		}
		else 
		{
			// if file system (default), use ext. sdcard and preferences, else use fileName
	        Main.dirName = Environment.getExternalStorageDirectory ().toString();
			if (Main.exportDir.length () > 0)
			{
	        	if (Main.exportDir.charAt (0) == File.separatorChar)
	        		Main.dirName = Main.exportDir;
				else 
					Main.dirName += "/" + Main.exportDir;
				
				File dirFile = new File (Main.dirName);
				// The directory chain must exist before FileOutputStream can create the file.
				dirFile.mkdirs ();
			}
			file = new File (Main.dirName, fileName);
		}
		Main.exportPath = file.getAbsolutePath ();
		
		return file;
	}
	
	/**
	 * Always writes through getExportFile, whatever Main.exportDirectory is. Returns the number of
	 * tasks written or -1. Each task yields an empty header row, a date row, a task/class row, and
	 * optional notes and solution rows.
	 */
	public static int exportList (Activity activity, String title, String fileName, Vector<DatTask> list)
	{
		int rc = 0;
		count = 0;
		BufferedWriter writer = null;
		
		try 
		{
			FileOutputStream f = null;
			f = new FileOutputStream (getExportFile (fileName));
			writer = new BufferedWriter (new FileWriter (f.getFD ()) );

			Html page = new Html (title);
			page.createH1 (title);
			Html tableDetail = page.createTable (Html.HTML_SHOW_EMPTY_CELLS);
			tableDetail.create ("colgroup", null, "<col width=\"80%\"><col width=\"20%\">");
			
			for (DatTask dat : list)
			{
				count++;
				
				// head line with priority/date
				Html rowHead = tableDetail.createTR (0);
				// An empty header cell spanning both columns separates consecutive tasks.
				rowHead.createTH (Html.HTML_EMPTY, 2);

				Html rowDate = tableDetail.createTR (0);
				String date = "";
				// A task with priority 0 and an end date shows its long end date. Otherwise the
				// due date is shown if set, or else the priority label Main.strPriority[priority].
				if (dat.priority == 0 && dat.endDate > 0) date = Format.formatDateLong(dat.endDate);
					else if (dat.dueDate > 0) date = Format.formatDateLong(dat.dueDate);
					else date = Main.strPriority [dat.priority];
				rowDate.createTH (date, 2);

				// task and class
				String task = dat.task;
				if (dat.category.length () > 0)
					task = dat.category + ": " + task;
				Html rowTask = tableDetail.createTR (0);
				rowTask.createTD (task);
				rowTask.createTD (dat.class1);
				
				// notes and addition
				String addition = "";
				// Time, start and end are collected for the right-hand cell, each followed by
				// <br>, and only when the value is nonzero.
				if (dat.dueTime > 0) addition += "Time: " + Format.formatTime(dat.dueTime) + "<br>";
				if (dat.startDate > 0) addition += "Start: " + Format.formatDate(dat.startDate) + "<br>";
				if (dat.endDate > 0) addition += "End: " + Format.formatDate(dat.endDate) + "<br>";
				// The notes row is added only when there are notes or at least one of time, start
				// or end.
				if (dat.notes.length () > 0 || addition.length () > 0)
				{
					Html rowNotes = tableDetail.createTR (0);
					rowNotes.createTD (dat.notes.replaceAll ("\n", "<br>"));
					rowNotes.createTD (addition);
				}
				
				// solution
				if (dat.solution.length () > 0)
				{
					Html rowSolution = tableDetail.createTR (0);
					rowSolution.createTD (dat.solution.replaceAll ("\n", "<br>"));
					rowSolution.createTD ("");
				}
				
				rc++;
			}

			// The whole page is built in memory and written in one step.
			page.write (writer);
			
			writer.close();
			f.close();
		} 
		catch (Throwable e) 
		{
			Main.errorThrowable = e;
			Main.errorMessage = "exportDetails";
			rc = -1;
		}
		finally
		{
			try { if (writer != null) writer.close (); } catch (Throwable e) {}
		}
		
		return rc;
	}
}
