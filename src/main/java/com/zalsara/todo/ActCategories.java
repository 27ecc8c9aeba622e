package com.zalsara.todo;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.ListView;
import android.widget.TextView;

import java.util.Vector;

/**
 * Lists the categories of the class in the "class" extra plus a final "new category" entry. In
 * PICK or VIEW mode, tapping a category returns its name in the "category" extra and finishes.
 */
public class ActCategories extends ListActivity implements View.OnCreateContextMenuListener, DialogInterface.OnClickListener {
	private static final String HELP_TOPIC = "ActCategories";
	private static final int MENU_ITEM_EDIT = 2;
	private static final int MENU_ITEM_DELETE = 3;
	private static final int MENU_HELP = 1;
	private static final int MENU_NEW = 4;

	private String action;
	private String class1;
	private ItemListAdapter mAdapter;
	private LayoutInflater   mInflater;
	private DialogInterface dlgDelete;
    private ListView mList;
    private Vector<DatCategory> itemList;
    private DatCategory datCategory;
    private Resources res;
    private Intent intent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.intent=this.getIntent();
        this.action=this.intent.getAction();
        this.class1=this.intent.getStringExtra("class");

        this.res=getResources();
        this.setTitle(Main.title + res.getString(R.string.selectCategory));
        setContentView(R.layout.list_simple);

        mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mList = (ListView)findViewById(android.R.id.list);
        mList.setFocusable(true);
        mList.setOnCreateContextMenuListener(this);

        // Fill the categories list to the list view
        refresh();
    }

    /*
     * Fill the categories list to the list view
     */
    public void refresh() {
        this.itemList = new Vector<DatCategory>();

        for (DatCategory dat:Main.db.getCategories(this.class1)) {
        	Main.db.readCountsCategory(dat);
        	this.itemList.add(dat);
        }

        // The "new category" entry is always last and told apart by rowid<0
		this.itemList.add(new DatCategory(this.class1, this.res.getString(R.string.newCategory2)));
        mAdapter=new ItemListAdapter(this);
        mList.setAdapter(mAdapter);
    }

    /*
     * A long-click on "new category" shows no context menu
     */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info;
        try {
             info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
              return;
        }
    	this.datCategory=mAdapter.getItem(info.position);
    	if (this.datCategory!=null && this.datCategory.rowid>=0) {
	        menu.setHeaderTitle(this.datCategory.category);
	        menu.add(0,MENU_ITEM_EDIT,0,R.string.editCategory);
	        menu.add(0,MENU_ITEM_DELETE,0,R.string.deleteCategory);
    	}
	}

    @Override
	public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case MENU_ITEM_EDIT:
            Intent intent=new Intent(Intent.ACTION_EDIT);
            intent.putExtra("rowid", this.datCategory.rowid);
            intent.setClassName(this.getBaseContext(),"com.zalsara.todo.ActCategory");
            startActivityForResult(intent,Main.REQUEST_CODE_EDIT);
            break;

        case MENU_ITEM_DELETE:
        	String title=this.res.getString(R.string.deleteConfTitle) + " " + this.datCategory.category;
    		dlgDelete=new AlertDialog.Builder(this).setTitle(title).setIcon(android.R.drawable.ic_dialog_alert)
    			.setMessage(R.string.deleteConfCategory).setNegativeButton(R.string.noButton,null).setPositiveButton(R.string.yesButton,this).setCancelable(false).show();
            return true;
        }
        return super.onContextItemSelected(item);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_HELP, 0, R.string.help).setShortcut('1', 'h').setIcon(android.R.drawable.ic_menu_help);
		menu.add(0, MENU_NEW, 0, R.string.newCategory).setShortcut('2', 'n').setIcon(android.R.drawable.ic_menu_add);
		return true;
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case MENU_HELP:
        	Main.showHelp(this,HELP_TOPIC);
        	break;

        case MENU_NEW:
            newCategory();
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void newCategory() {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.putExtra("class", this.class1);
        intent.setClassName(this.getBaseContext(),"com.zalsara.todo.ActCategory");
        startActivityForResult(intent,Main.REQUEST_CODE_INSERT);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	this.datCategory=mAdapter.getItem(position);
        if (this.datCategory==null) return;

        // The "new category" entry opens the editor as an insert, whose OK result finishes
        // this activity.
        if (this.datCategory.rowid<0) {
	        newCategory();
        } else if (Intent.ACTION_PICK.equals(this.action) || Intent.ACTION_VIEW.equals(this.action)) {
	        this.intent.putExtra("category", this.datCategory.category);
	        setResult(RESULT_OK,this.intent);
	        finish();
        }
    }

    /*
     * Call from the delete confirmation dialog
     */
    public void onClick(DialogInterface dialog,int button) {
    	if (dialog==dlgDelete) {
			if (Main.db.deleteCategory(this.datCategory)!=0) {
				Main.showMessage(this,R.string.errorDb,R.string.msgRemoveCategory);
			} else
				refresh();
    	}
    }

    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data) {
        super.onActivityResult(requestCode,resultCode,data);

        // If add category was called, then return the entered category
        if (resultCode==RESULT_OK && requestCode==Main.REQUEST_CODE_INSERT) {
	        this.intent.putExtra("category", data.getStringExtra("category"));
            setResult(RESULT_OK,this.intent);
            finish();
    	} else
    		refresh();
    }

    /**
     * Displays a category with its count of pending tasks, priority bar and earliest due date.
     */
    private final class ItemListAdapter extends ArrayAdapter<DatCategory> {
        public ItemListAdapter(Context context) {
            super(context, 0, itemList);
        }

        @Override
		public View getView(int position,View convertView,ViewGroup parent) {
            final DatCategory item=itemList.elementAt(position);
            convertView=mInflater.inflate(R.layout.item_simple,parent,false);

            TextView txtName=(TextView) convertView.findViewById(R.id.name);
            txtName.setText(item.category);

            if (item.rowid>=0) {
            	TextView txtNumber=(TextView) convertView.findViewById(R.id.number);
            	txtNumber.setText(String.valueOf(item.countItems));
            	if (item.maxPriority>0)
            		convertView.findViewById(R.id.bar).setBackgroundColor(Main.colorBar[item.maxPriority]);
            	if (item.minDate>0) {
            		TextView txtDate=(TextView) convertView.findViewById(R.id.date);
            		txtDate.setText(Format.formatDate(item.minDate));
            	}
            }
            return convertView;
        }
    }
}
