/*
 * Edits the app-wide filter kept in DatFilter's static fields: category, class, priority, sort
 * order, search text and six date bounds. Category, class, search text and the two spinners are
 * written back only when OK is pressed. Each date bound is written by onDateSet as soon as it is
 * picked, so Cancel restores the snapshot in dates. The class and category buttons open the picker
 * screens for a result, and onActivityResult puts the choice into the button text, which OK later
 * reads. Back acts as OK, and Clear calls DatFilter.clear and returns RESULT_OK.
 */
package com.zalsara.todo;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

public class ActFilter extends Activity implements View.OnClickListener, DatePickerDialog.OnDateSetListener {
	private static final int MENU_HELP=1;
    
	private Button cmdCategory;
	private Button cmdClass;
	private Button cmdCancel;
	private Spinner cboPriority;
	private Spinner cboSort;
	private Button cmdOk;
	private Button cmdClear;
	private EditText txtSearch;
	private Button cmdDueFrom;
	private Button cmdDueTo;
	private Button cmdStartFrom;
	private Button cmdStartTo;
	private Button cmdEndFrom;
	private Button cmdEndTo;
    /**
     * This is the button whose date picker is open. showDatePicker sets it and onDateSet reads it
     * to decide which bound to write and which text to update.
     */
    private Button cmdDate;
    /**
     * The date bounds as the screen opened with them. The pickers write into DatFilter at once, so
     * Cancel puts these back.
     */
    private int dates[]={DatFilter.dueFrom,DatFilter.dueTo,DatFilter.startFrom,DatFilter.startTo,DatFilter.endFrom,DatFilter.endTo};
	private Resources res;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.res=getResources();
        this.setTitle(Main.title + this.res.getString(R.string.filter));
        setContentView(R.layout.edit_filter);

		// Category
		this.cmdCategory=(Button) findViewById(R.id.textCategory);
        // The button texts are the working copies of category and class. OK copies them back,
        // including an empty text left by a cancelled picker.
        this.cmdCategory.setText(DatFilter.category);
        this.cmdCategory.setOnClickListener(this);
        
		// Class
		this.cmdClass=(Button) findViewById(R.id.textClass);
        this.cmdClass.setText(DatFilter.class1);
        this.cmdClass.setOnClickListener(this);
        
		// Priority
        this.cboPriority=(Spinner) findViewById(R.id.spinnerPriority);
        ArrayAdapter<String> adapterPriority=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, Main.strPriority);
        adapterPriority.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.cboPriority.setAdapter(adapterPriority);
        // The spinner positions are used directly as DatFilter.priority and DatFilter.sort, so the
        // indexes must match the order of Main.strPriority and Main.strSort.
        this.cboPriority.setSelection(DatFilter.priority);
        
		// Sort
        this.cboSort=(Spinner) findViewById(R.id.spinnerSort);
        ArrayAdapter<String> adapterSort=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, Main.strSort);
        adapterSort.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.cboSort.setAdapter(adapterSort);
        this.cboSort.setSelection(DatFilter.sort);
        
        // Search for
        this.txtSearch=(EditText) findViewById(R.id.textSearch);
        this.txtSearch.setText(DatFilter.task);
        
        // Due from
        this.cmdDueFrom=(Button) findViewById(R.id.textDueFrom);
        this.cmdDueFrom.setOnClickListener(this);
        // A bound of 0 means no limit and shows an empty button. Any other value is a packed
        // yyyymmdd number passed to Format.formatDate.
        this.cmdDueFrom.setText(DatFilter.dueFrom==0 ? "":Format.formatDate(DatFilter.dueFrom));
        
        // Due to
        this.cmdDueTo=(Button) findViewById(R.id.textDueTo);
        this.cmdDueTo.setOnClickListener(this);
        this.cmdDueTo.setText(DatFilter.dueTo==0 ? "":Format.formatDate(DatFilter.dueTo));
        
        // Start from
        this.cmdStartFrom=(Button) findViewById(R.id.textStartFrom);
        this.cmdStartFrom.setOnClickListener(this);
        this.cmdStartFrom.setText(DatFilter.startFrom==0 ? "":Format.formatDate(DatFilter.startFrom));
        
        // Start to
        this.cmdStartTo=(Button) findViewById(R.id.textStartTo);
        this.cmdStartTo.setOnClickListener(this);
        this.cmdStartTo.setText(DatFilter.startTo==0 ? "":Format.formatDate(DatFilter.startTo));
        
        // End from
        this.cmdEndFrom=(Button) findViewById(R.id.textEndFrom);
        this.cmdEndFrom.setOnClickListener(this);
        this.cmdEndFrom.setText(DatFilter.endFrom==0 ? "":Format.formatDate(DatFilter.endFrom));
        
        // End to
        this.cmdEndTo=(Button) findViewById(R.id.textEndTo);
        this.cmdEndTo.setOnClickListener(this);
        this.cmdEndTo.setText(DatFilter.endTo==0 ? "":Format.formatDate(DatFilter.endTo));
        
		// OK Button
		this.cmdOk=(Button) findViewById(R.id.buttonOk);
        this.cmdOk.setOnClickListener(this);
        
		// Cancel Button
		this.cmdCancel=(Button) findViewById(R.id.buttonCancel);
        this.cmdCancel.setOnClickListener(this);
        
		// Clear Button
		this.cmdClear=(Button) findViewById(R.id.buttonClear);
        this.cmdClear.setOnClickListener(this);
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0,MENU_HELP,0,R.string.help).setShortcut('1','h').setIcon(android.R.drawable.ic_menu_help);
		return true;
	}
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case MENU_HELP:
        	Main.showHelp(this,"ActFilter");
        	break;
        }
        return super.onOptionsItemSelected(item);
    }
	
	/*
	 * Scan keyboard events for returning to previous activity
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event)
    {
    	// Back returns true without calling super, so the OK path below is the only way the key
    	// leaves the screen.
    	boolean rc=true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Back key same as OK: keep the entered filter
				onClick(cmdOk);
				break;
				
			default:
				rc=super.onKeyDown(keyCode,event);
        }
        return rc;
    }
	
	public void onClick(View view) {
		if (view==this.cmdOk) {
			// Save the filter values and return
			DatFilter.category=this.cmdCategory.getText().toString();
			DatFilter.class1=this.cmdClass.getText().toString();
			DatFilter.task=this.txtSearch.getText().toString().trim();
			DatFilter.priority=this.cboPriority.getSelectedItemPosition();
			DatFilter.sort=this.cboSort.getSelectedItemPosition();
			setResult(RESULT_OK);
			finish();
		} else if (view==this.cmdCancel) {
			// The snapshot is restored in the order dueFrom, dueTo, startFrom, startTo, endFrom,
			// endTo. Only the dates need this, because the other fields have not yet been written.
			DatFilter.dueFrom=dates[0];
			DatFilter.dueTo=dates[1];
			DatFilter.startFrom=dates[2];
			DatFilter.startTo=dates[3];
			DatFilter.endFrom=dates[4];
			DatFilter.endTo=dates[5];
			setResult(RESULT_CANCELED);
			finish();
			
		} else if (view==this.cmdClass) {
	        // Show classes in a new activity
	        Intent intent=new Intent(Intent.ACTION_VIEW);
	        // ActClasses opened with ACTION_VIEW returns the tapped class name under "class" with
	        // RESULT_OK. When a new class is created there, its name comes back the same way.
	        intent.setClassName(this.getBaseContext(),"com.zalsara.todo.ActClasses");
	        startActivityForResult(intent,Main.REQUEST_CODE_CLASS);
	        
		} else if (view==this.cmdCategory) {
	        // Show categories in a new activity
	        Intent intent=new Intent(Intent.ACTION_VIEW);
	        // The class currently on the button is passed under "class". It is empty when no class
	        // is chosen.
	        intent.putExtra("class", this.cmdClass.getText().toString());
	        intent.setClassName(this.getBaseContext(),"com.zalsara.todo.ActCategories");
	        startActivityForResult(intent,Main.REQUEST_CODE_CATEGORY);
	        
		} else if (view==this.cmdClear) {
			// The widgets are not read. Whatever DatFilter.clear sets is what the caller receives
			// with RESULT_OK.
			DatFilter.clear();
			setResult(RESULT_OK);
			finish();
			
		} else if (view==this.cmdDueFrom) {
			showDatePicker(DatFilter.dueFrom,this.cmdDueFrom);
				
		} else if (view==this.cmdDueTo) {
			showDatePicker(DatFilter.dueTo,this.cmdDueTo);
			
		} else if (view==this.cmdStartFrom) {
			showDatePicker(DatFilter.startFrom,this.cmdStartFrom);
				
		} else if (view==this.cmdStartTo) {
			showDatePicker(DatFilter.startTo,this.cmdStartTo);
			
		} else if (view==this.cmdEndFrom) {
			showDatePicker(DatFilter.endFrom,this.cmdEndFrom);
				
		} else if (view==this.cmdEndTo) {
			showDatePicker(DatFilter.endTo,this.cmdEndTo);
		}
	}
	
	/*
	 * Set by the DatePickerDialog the new value to the clicked button
	 * @see android.app.DatePickerDialog.OnDateSetListener#onDateSet(android.widget.DatePicker, int, int, int)
	 */
	public void onDateSet(DatePicker view,int yy,int mm,int dd) {
		// DatePicker months are zero-based, so 0 to 11 becomes 1 to 12 before formatting and
		// packing.
		mm++;
		cmdDate.setText(Format.formatDate(yy, mm, dd));
		// The date is packed as yyyymmdd: month 3 and day 7 give a number ending in 0307, which
		// sorts and compares as a plain int.
		int date=yy*10000+mm*100+dd;
		
		// The bound is chosen by the identity of the stored button, so adding a date field needs a
		// branch here as well as in onClick.
		if (cmdDate==this.cmdDueFrom) {
			DatFilter.dueFrom=date;
			
		} else if (cmdDate==this.cmdDueTo) {
			DatFilter.dueTo=date;
			
		} else if (cmdDate==this.cmdStartFrom) {
			DatFilter.startFrom=date;
			
		} else if (cmdDate==this.cmdStartTo) {
			DatFilter.startTo=date;
			
		} else if (cmdDate==this.cmdEndFrom) {
			DatFilter.endFrom=date;
			
		} else if (cmdDate==this.cmdEndTo) {
			DatFilter.endTo=date;
		}
	}
	
	/*
	 * Invoke the DatePickerDialog for selecting a date for the pressed button
	 */
	public void showDatePicker(int date,Button cmd) {
		DatePickerDialog dlg;
		int yy,mm,dd;
		
		// An empty bound opens the picker at today's date from Format.getDateNow(0); nothing is
		// stored unless a date is set.
		if (date==0)
			date=Format.getDateNow(0);
		// The target must be stored before the dialog opens because onDateSet has no other way to
		// know which button started it.
		cmdDate=cmd;
		// The packed value is split back apart: for a value ending in 0307, mm=3 and dd=7, and
		// mm-1 is passed because the picker counts months from zero.
		yy=date/10000;
		mm=date/100 % 100;
		dd=date % 100;
		dlg=new DatePickerDialog(this,this,yy,mm-1,dd);
		dlg.show();
	}

	/*
	 * If return from sub-activity get the new class or category
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data)  {
        super.onActivityResult(requestCode,resultCode,data);
        
        // Choosing a new class also empties the category, so a category picked under the earlier
        // class is not kept.
        if (resultCode==RESULT_OK) {
        	// Return from selecting
        	if (requestCode==Main.REQUEST_CODE_CATEGORY)
        		// Return from category activity: choose a category
        		this.cmdCategory.setText(data.getStringExtra("category"));
        	
        	else if (requestCode==Main.REQUEST_CODE_CLASS) {
        		// Return from class activity: choose a class
        		this.cmdClass.setText(data.getStringExtra("class"));
        		this.cmdCategory.setText("");
        	}
        	
        } else if (resultCode==RESULT_CANCELED) {
        	// Backing out of a picker clears its value. Leaving the class picker clears both class
        	// and category, and OK then saves these empty texts.
        	if (requestCode==Main.REQUEST_CODE_CATEGORY)
        		// Return from category activity: clear the category
        		this.cmdCategory.setText("");
        	
        	else if (requestCode==Main.REQUEST_CODE_CLASS) {
        		// Return from class activity: clear class and category
        		this.cmdClass.setText("");
        		this.cmdCategory.setText("");
        	}
        }
    }
}
