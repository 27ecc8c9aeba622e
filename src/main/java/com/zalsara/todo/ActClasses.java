package com.zalsara.todo;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Vector;

/**
 * Lists the stored classes plus a final "new class" entry. In PICK or VIEW mode, tapping a class
 * returns its name in the "class" extra and finishes.
 */
public class ActClasses extends ListActivity implements View.OnCreateContextMenuListener, DialogInterface.OnClickListener {
	private static final String HELP_TOPIC = "ActClasses";
	private static final int MENU_ITEM_VIEW = 1;
	private static final int MENU_ITEM_EDIT = 2;
	private static final int MENU_ITEM_DELETE = 3;
	private static final int MENU_ITEM_SYNC = 4;
	/**
	 * Options-menu ids. They reuse values of the context-menu ids, which is harmless because each
	 * menu has its own callback.
	 */
	private static final int MENU_HELP = 1;
	private static final int MENU_NEW = 4;
    
	/**
	 * Static, so the setting is shared by all instances. When false, counts are neither read nor
	 * shown.
	 */
	private static boolean showCounts=true;

	private String action;
	private ItemListAdapter mAdapter;
	private LayoutInflater   mInflater;
	private DialogInterface dlgDelete;
    private ListView mList;
    private Vector<DatClass> itemList;
    private DatClass datClass;
    private Resources res;
    private Intent intent;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.intent=this.getIntent();
        this.action=this.intent.getAction();

        this.res=getResources();
        this.setTitle(Main.title + res.getString(R.string.selectClass));
        setContentView(R.layout.list_simple); 
        
        mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mList = (ListView)findViewById(android.R.id.list);
        mList.setFocusable(true);
        mList.setOnCreateContextMenuListener(this);
        
        // Fill the classes list to the list view
        refresh();
    }
    
    /*
     * Fill the classes list to the list view
     */
    public void refresh() {
        // A new Vector is made on each refresh. A new adapter is bound to it below, so positions
        // always match this list.
        this.itemList = new Vector<DatClass>();
    	
        // Read classes into list of elements from DB
        Vector<DatClass> classes=Main.db.getClasses();
        
        for (DatClass dat:classes) {
        	// Retrieve counters for the class
        	if (showCounts)
        		Main.db.readCountsClass(dat);
        	this.itemList.add(dat);
        }
        
        // Add a new element=new class
		DatClass datClassNew = new DatClass(this.res.getString(R.string.newClass2));
		// This entry is always last, so the list never empties. Elsewhere it is told apart by
		// rowid<0 and is what the delete key selects.
		this.itemList.add(datClassNew);
        mAdapter=new ItemListAdapter(this);
        mList.setAdapter(mAdapter);
    }
    
    /*
     * Create a context menu for the current element that was clicked on a long-click
     * A long-click on a class without ID shall not show a context menu, means not for "new class"
     */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // If click on empty list, shall do nothing (call no super-class!)
        AdapterView.AdapterContextMenuInfo info;
        try {
             // Only adapter rows supply this info type. Anything else returns with no items, so no
             // menu appears.
             info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
              return;
        }
        
    	// Retrieve the data element for the selected item
    	this.datClass=mAdapter.getItem(info.position);
    	
    	// Show the context menu at the specified location
    	// Do not allow to change the element without ID, so add no menu items
    	if (this.datClass!=null && this.datClass.rowid>=0) {
	        // The chosen class is kept in datClass. Later menu actions and the delete confirmation
	        // act on it.
	        menu.setHeaderTitle(this.datClass.class1);
	    	menu.add(0,MENU_ITEM_VIEW,0,R.string.viewCategory);
	        menu.add(0,MENU_ITEM_EDIT,0,R.string.editClass);
	        menu.add(0,MENU_ITEM_DELETE,0,R.string.deleteClass);	        
	        if (this.datClass.syncService!=Main.SYNC_SERVICE_NONE)
	        	menu.add(0,MENU_ITEM_SYNC,0,R.string.syncNow);
    	}
	}
	
	/*
	 * Act on the selected element of a context menu
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
    @Override
	public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
        case MENU_ITEM_VIEW:
            intent=new Intent(Intent.ACTION_VIEW);
            intent.putExtra("class", this.datClass.class1);	// Set name of the class
            intent.setClassName(this.getBaseContext(),"com.zalsara.todo.ActCategories");
            // The result falls through to refresh() in onActivityResult.
            startActivityForResult(intent,Main.REQUEST_CODE_VIEW);
            break;

        case MENU_ITEM_EDIT:
            intent=new Intent(Intent.ACTION_EDIT);
            intent.putExtra("rowid", this.datClass.rowid);
            intent.setClassName(this.getBaseContext(),"com.zalsara.todo.ActClass");
            startActivityForResult(intent,Main.REQUEST_CODE_EDIT);
            break;
            
        case MENU_ITEM_DELETE:
        	String title=this.res.getString(R.string.deleteConfTitle) + " " + this.datClass.class1;
    		// The dialog is stored so onClick can match it. The negative button has no listener,
    		// so only "yes" reaches onClick, and the dialog cannot be dismissed by back.
    		dlgDelete=new AlertDialog.Builder(this).setTitle(title).setIcon(android.R.drawable.ic_dialog_alert)
    			.setMessage(R.string.deleteConfClass).setNegativeButton(R.string.noButton,null).setPositiveButton(R.string.yesButton,this).setCancelable(false).show();			
            // Returns without calling super because the delete runs later, from the dialog.
            return true;
            
        case MENU_ITEM_SYNC:
        	SyncService.syncClass(this, this.datClass);
        	break;
        }
        return super.onContextItemSelected(item);
    }
    
    /*
     * Create the options menu
     */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_HELP, 0, R.string.help).setShortcut('1', 'h').setIcon(android.R.drawable.ic_menu_help);
		menu.add(0, MENU_NEW, 0, R.string.newClass).setShortcut('2', 'n').setIcon(android.R.drawable.ic_menu_add);
		return true;
	}
	
	/*
     * On option item selection=call selected activity as sub-activity
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
        case MENU_HELP:
        	Main.showHelp(this,HELP_TOPIC);
        	break;
        	
        case MENU_NEW:
            intent = new Intent(Intent.ACTION_INSERT);
            intent.setClassName(this.getBaseContext(),"com.zalsara.todo.ActClass");
            startActivityForResult(intent,Main.REQUEST_CODE_INSERT);
            break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	// Retrieve the data element for the selected item
    	this.datClass=mAdapter.getItem(position);
    	
    	// Exit if no element was selected
        if (this.datClass==null) return;

        // The "new class" entry opens the editor as an insert, whose OK result finishes
        // this activity.
        if (this.datClass.rowid<0) {
	        // Create the intent and call add-class-activity as sub-activity
	        this.intent=new Intent(Intent.ACTION_INSERT);
	        this.intent.setClassName(this.getBaseContext(),"com.zalsara.todo.ActClass");
	        startActivityForResult(this.intent,Main.REQUEST_CODE_INSERT);
        } else {
            // In any other action mode, tapping an existing class does nothing.
            if (this.action.equals(Intent.ACTION_PICK) || this.action.equals(Intent.ACTION_VIEW)) { 
	            // Common pick activity: return the class-value
		        this.intent.putExtra("class", this.datClass.class1);
		        setResult(RESULT_OK,this.intent);
		        finish();
	        }
        }
    }
    
    /*
     * Call from the delete confirmation dialog
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    public void onClick(DialogInterface dialog,int button) {
    	// Only the delete dialog is handled. A non-zero error keeps the list unchanged and shows a
    	// message.
    	if (dialog==dlgDelete) {
			int err=Main.db.deleteClass(this.datClass);
			if (err!=0) {
				Main.showMessage(this,R.string.errorDb,R.string.msgRemoveClass);
			} else 
				refresh();
    	}
    }
    
    /*
     * React on pressing for example a number (<=> a letter)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Yields 0 when the key maps to none of Main.keyChars, and then only the delete key is
    	// handled.
    	char c=event.getMatch(Main.keyChars);
    	if (c!=0) {
    		// Search for the first class that starts with the character c
    		int i=0;
    		// i tracks the list position, including the trailing "new class" entry. A lower-case
    		// first letter is compared with c.
    		for (DatClass datClass:this.itemList) {
    			if (datClass.class1.substring(0,1).toLowerCase().charAt(0)==c) {
    				mList.setSelection(i);
    				return true;
    			}
    			i++;
    		}
    		
    	} else
	    	switch(keyCode) {
	    		case KeyEvent.KEYCODE_DEL:
	    			// Delete: select the last element of the list
	    			mList.setSelection(this.itemList.size()-1);
	    			return true;
	    	}
        return super.onKeyDown(keyCode, event);
    }

    /*
     * If return from sub-activity, then update the records
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data) {
        super.onActivityResult(requestCode,resultCode,data);

        // If add class was called, then return the entered class
        if (resultCode==RESULT_OK && requestCode==Main.REQUEST_CODE_INSERT) {
	        this.intent.putExtra("class", data.getStringExtra("class"));
            setResult(RESULT_OK,this.intent);
            finish();
    	} else if (resultCode==RESULT_OK || resultCode==RESULT_CANCELED)
    		refresh();
    }
    
    /**
     * An array adapter that knows how to render views when given a DatClass
     * instance. Display class name with counters, priority bar and date.
     */
    private final class ItemListAdapter extends ArrayAdapter<DatClass> {
        public ItemListAdapter(Context context) {
            // Backed by the same itemList. The layout id 0 is never used because getView inflates
            // its own row.
            super(context, 0, itemList);
        }
        
        @Override
		public View getView(int position,View convertView,ViewGroup parent) {
            // Each row is inflated fresh and convertView is not reused. Rows that skip the count,
            // bar or date therefore keep the layout's defaults.
            final DatClass item=itemList.elementAt(position);
            TextView txtName;
            
            // Inflate the appropriate view using the given layout id, and have the
            // parent ListView manage it.
            convertView=mInflater.inflate(R.layout.item_simple,parent,false);

            txtName=(TextView) convertView.findViewById(R.id.name);
            txtName.setText(item.class1);
            
            // The "new class" entry (rowid<0) and rowid 0 show only the name.
            if (ActClasses.showCounts && item.rowid>0) {
            	TextView txtNumber=(TextView) convertView.findViewById(R.id.number);
            	txtNumber.setText(String.valueOf(item.countItems));
            	
            	if (item.maxPriority>0) {
            		View bar=convertView.findViewById(R.id.bar);
            		// maxPriority indexes Main.colorBar, so it must stay below that array's
            		// length.
            		bar.setBackgroundColor(Main.colorBar[item.maxPriority]);
            	}
            	
            	// A minDate of 0 or below leaves the date field empty.
            	if (item.minDate>0) {
            		TextView txtDate=(TextView) convertView.findViewById(R.id.date);
            		txtDate.setText(Format.formatDate(item.minDate));
            	}
            }
            
            // Return the view for the item
            return convertView;
        }
    }
}
