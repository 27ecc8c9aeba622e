package com.zalsara.todo;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Vector;

/**
 * Main screen: lists the tasks selected by DatFilter, grouped under date and priority headers,
 * plus a final "more" entry while finished tasks are left out.
 */
public class ActMain extends ListActivity implements View.OnClickListener, View.OnCreateContextMenuListener, DialogInterface.OnClickListener {
	private static final String HELP_TOPIC = "ActMain";
	private static final int MENU_ITEM_EDIT = 1;
	private static final int MENU_ITEM_DELETE = 2;
	private static final int MENU_NEW = 1;
	private static final int MENU_FILTER = 2;
	private static final int MENU_CLASSES = 3;
	private static final int MENU_EXPORT = 4;
	private static final int MENU_IMPORT = 5;
	private static final int MENU_HTML = 6;
	private static final int MENU_SYNC = 7;
	private static final int MENU_VIEW = 8;
	private static final int MENU_FINISHED = 9;
	private static final int MENU_ALL = 10;
	private static final int MENU_HELP = 11;
	/**
	 * Finished tasks added to the list by each tap on "more".
	 */
	private static final int MORE_TASKS = 20;

	private ItemListAdapter mAdapter;
	private LayoutInflater mInflater;
	private DialogInterface dlgDelete;
	private ListView mList;
	private Button cmdSearch;
	private Button cmdNewTask;
	private Vector<DatTask> tasks;
	private Vector<DatTask> itemList;
	private DatTask datTask;
	private Resources res;
	private SyncNotify syncNotify;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.res=getResources();
		this.setTitle(Main.title + res.getString(R.string.tasks));
		setContentView(R.layout.list_main);
		Format.setDateFormat(this);

		mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mList = (ListView)findViewById(android.R.id.list);
		mList.setFocusable(true);
		mList.setOnCreateContextMenuListener(this);

		this.cmdSearch=(Button) findViewById(R.id.search);
		this.cmdSearch.setOnClickListener(this);
		this.cmdNewTask=(Button) findViewById(R.id.newTask);
		this.cmdNewTask.setOnClickListener(this);
		this.syncNotify=new SyncNotify(this);

		// Fill the task list to the list view
		refresh();
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(this.syncNotify, new IntentFilter(Main.ACTION_SYNC_NOTIFY));
	}

	/*
	 * Going to the background is the last safe moment to save the settings, because Main.onTerminate
	 * never runs on a device.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(this.syncNotify);
		Main.main.setSettings();
	}

	/*
	 * Read the filtered tasks again, rebind the list and update the widget
	 */
	public void refresh() {
		this.tasks = Main.db.getTasks();
		this.itemList = new Vector<DatTask>(this.tasks);

		// The "more" entry is told apart by rowid<0
		if (DatFilter.moreTasks) {
			DatTask datMore = new DatTask();
			datMore.task = this.res.getString(R.string.more2);
			datMore.titlePriority = -1;
			this.itemList.add(datMore);
		}
		mAdapter=new ItemListAdapter(this);
		mList.setAdapter(mAdapter);
		Widget.update(this);
	}

	public void onClick(View view) {
		if (view==this.cmdSearch) {
			showActivity(Intent.ACTION_EDIT, "com.zalsara.todo.ActFilter", Main.REQUEST_CODE_LIST);
		} else if (view==this.cmdNewTask) {
			showActivity(Intent.ACTION_INSERT, "com.zalsara.todo.ActTask", Main.REQUEST_CODE_INSERT);
		}
	}

	private void showActivity(String action, String className, int requestCode) {
		Intent intent=new Intent(action);
		intent.setClassName(this.getBaseContext(), className);
		startActivityForResult(intent, requestCode);
	}

	/*
	 * A long-click on the "more" entry shows no context menu
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			return;
		}
		this.datTask=mAdapter.getItem(info.position);
		if (this.datTask!=null && this.datTask.rowid>=0) {
			menu.setHeaderTitle(this.datTask.task);
			menu.add(0,MENU_ITEM_EDIT,0,R.string.editTask);
			menu.add(0,MENU_ITEM_DELETE,0,R.string.deleteTask);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ITEM_EDIT:
			editTask(this.datTask);
			break;

		case MENU_ITEM_DELETE:
			String title=this.res.getString(R.string.deleteConfTitle) + " " + this.datTask.task;
			dlgDelete=new AlertDialog.Builder(this).setTitle(title).setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.deleteConfTask).setNegativeButton(R.string.noButton,null).setPositiveButton(R.string.yesButton,this).setCancelable(false).show();
			return true;
		}
		return super.onContextItemSelected(item);
	}

	private void editTask(DatTask task) {
		Intent intent=new Intent(Intent.ACTION_EDIT);
		intent.putExtra("rowid", task.rowid);
		intent.setClassName(this.getBaseContext(),"com.zalsara.todo.ActTask");
		startActivityForResult(intent,Main.REQUEST_CODE_EDIT);
	}

	/*
	 * Call from the delete confirmation dialog
	 */
	public void onClick(DialogInterface dialog,int button) {
		if (dialog==dlgDelete) {
			if (SyncService.deleteTask(this,this.datTask)!=0)
				Main.showMessage(this,R.string.errorDb,R.string.msgRemoveTask);
			else
				refresh();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_NEW, 0, R.string.newTask).setShortcut('1', 'n').setIcon(android.R.drawable.ic_menu_add);
		menu.add(0, MENU_FILTER, 0, R.string.filter).setShortcut('2', 'f').setIcon(android.R.drawable.ic_menu_search);
		menu.add(0, MENU_CLASSES, 0, R.string.categories).setShortcut('3', 'c').setIcon(android.R.drawable.ic_menu_agenda);
		menu.add(0, MENU_EXPORT, 0, R.string.button_export).setShortcut('4', 'e').setIcon(android.R.drawable.ic_menu_save);
		menu.add(0, MENU_IMPORT, 0, R.string.importItems).setShortcut('5', 'i').setIcon(android.R.drawable.ic_menu_upload);
		menu.add(0, MENU_HTML, 0, R.string.sendText).setShortcut('6', 'w').setIcon(android.R.drawable.ic_menu_share);
		menu.add(0, MENU_SYNC, 0, R.string.sync).setShortcut('7', 's').setIcon(android.R.drawable.ic_menu_rotate);
		menu.add(0, MENU_VIEW, 0, R.string.shortView).setShortcut('8', 'v').setIcon(android.R.drawable.ic_menu_view);
		menu.add(0, MENU_FINISHED, 0, R.string.showFinished).setShortcut('9', 'd').setCheckable(true);
		menu.add(0, MENU_ALL, 0, R.string.showAll).setShortcut('0', 'a').setCheckable(true);
		menu.add(0, MENU_HELP, 0, R.string.help).setShortcut('0', 'h').setIcon(android.R.drawable.ic_menu_help);
		return true;
	}

	/*
	 * Sync is offered only when a class syncs or the companion app is there
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		menu.findItem(MENU_SYNC).setVisible(Main.db.getCountClasses(true) > 0 || Main.sync.isAvailable());
		menu.findItem(MENU_VIEW).setTitle(Main.shortView ? R.string.normalView : R.string.shortView);
		menu.findItem(MENU_FINISHED).setChecked(DatFilter.onlyFinished);
		menu.findItem(MENU_ALL).setChecked(DatFilter.allTasks);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_NEW:
			onClick(this.cmdNewTask);
			break;

		case MENU_FILTER:
			onClick(this.cmdSearch);
			break;

		case MENU_CLASSES:
			showActivity(Intent.ACTION_EDIT, "com.zalsara.todo.ActClasses", Main.REQUEST_CODE_CLASS);
			break;

		case MENU_EXPORT:
			showActivity(Intent.ACTION_SEND, "com.zalsara.todo.ActExport", Main.REQUEST_CODE_VIEW);
			break;

		case MENU_IMPORT:
			showActivity(Intent.ACTION_GET_CONTENT, "com.zalsara.todo.ActImport", Main.REQUEST_CODE_VIEW);
			break;

		case MENU_HTML:
			// The tasks shown, without the "more" entry, as a web page in the export folder
			String title=this.res.getString(R.string.app_name);
			int rc=Files.exportList(this, title, Main.exportFile + ".html", this.tasks);
			if (rc<0)
				Main.showMessage(this, title, this.res.getString(R.string.msgFileWrite) + "\n" + Main.errorThrowable);
			else
				Main.showInfo(this, title, rc + " " + this.res.getString(R.string.itemsExported) + "\n" + Main.exportPath);
			break;

		case MENU_SYNC:
			SyncService.syncAll(this, true);
			if (Main.sync.isAvailable())
				Main.sync.synchronize(this);
			break;

		case MENU_VIEW:
			Main.shortView = !Main.shortView;
			refresh();
			break;

		case MENU_FINISHED:
			DatFilter.onlyFinished = !DatFilter.onlyFinished;
			refresh();
			break;

		case MENU_ALL:
			DatFilter.allTasks = !DatFilter.allTasks;
			refresh();
			break;

		case MENU_HELP:
			Main.showHelp(this,HELP_TOPIC);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		DatTask task=mAdapter.getItem(position);
		if (task==null) return;

		// The "more" entry lists another page of finished tasks
		if (task.rowid<0) {
			DatFilter.maxTasks += MORE_TASKS;
			refresh();
		} else
			editTask(task);
	}

	/*
	 * Every screen opened from here may have changed the tasks or the filter
	 */
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data) {
		super.onActivityResult(requestCode,resultCode,data);
		refresh();
	}

	/**
	 * Renders a DatTask with its group header, priority bar, class, dates, and in the normal view
	 * its notes and solution.
	 */
	private final class ItemListAdapter extends ArrayAdapter<DatTask> {
		public ItemListAdapter(Context context) {
			super(context, 0, itemList);
		}

		@Override
		public View getView(int position,View convertView,ViewGroup parent) {
			final DatTask item=itemList.elementAt(position);
			convertView=mInflater.inflate(R.layout.item_main,parent,false);

			// Header with the end date (finished), the due date (dated) or the priority (undated)
			View titlebar=convertView.findViewById(R.id.titlebar);
			if (item.titlePriority>=0) {
				titlebar.setBackgroundColor(Main.colorTitle[item.titlePriority]);
				String date;
				if (item.priority==0 && item.endDate>0) date=Format.formatDateLong(item.endDate);
				else if (item.dueDate>0) date=Format.formatDateLong(item.dueDate);
				else date=Main.strPriority[item.priority];
				((TextView) convertView.findViewById(R.id.date)).setText(date);
			} else
				titlebar.setVisibility(View.GONE);

			String title=item.task;
			if (item.category.length()>0)
				title=item.category + ": " + title;
			((TextView) convertView.findViewById(R.id.title)).setText(title);
			((TextView) convertView.findViewById(R.id.class1)).setText(item.class1);

			// The "more" entry shows its text only
			if (item.rowid<0)
				return convertView;
			convertView.findViewById(R.id.bar).setBackgroundColor(Main.colorBar[item.priority]);

			String dates="";
			if (item.dueDate>0) dates=Format.formatDate(item.dueDate);
			if (item.dueTime>0) dates+=" " + Format.formatTime(item.dueTime);
			if (item.startDate>0) dates+="  " + res.getString(R.string.startDate) + " " + Format.formatDate(item.startDate);
			if (item.endDate>0) dates+="  " + res.getString(R.string.endDate) + " " + Format.formatDate(item.endDate);
			((TextView) convertView.findViewById(R.id.dates)).setText(dates.trim());

			TextView txtNotes=(TextView) convertView.findViewById(R.id.notes);
			TextView txtSolution=(TextView) convertView.findViewById(R.id.solution);
			if (!Main.shortView && item.notes.length()>0)
				txtNotes.setText(item.notes);
			else
				txtNotes.setVisibility(View.GONE);
			if (!Main.shortView && item.solution.length()>0)
				txtSolution.setText(item.solution);
			else
				txtSolution.setVisibility(View.GONE);
			return convertView;
		}
	}
}
