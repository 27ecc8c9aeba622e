/*
 * Collects the export options (storage entry, file name, whether to delete finished items, email,
 * web sync), then writes the items to a file on a background thread while a progress dialog is
 * shown. onClick copies the widget values into fields and Main statics, checks them, shows the
 * dialog and starts a Thread that runs this activity's run(). run() calls Files.exportItems,
 * stores the count or error code in rc, and signals the handler. The handler dismisses the dialog
 * and reports the outcome. On success, run() then sends the file to the web and/or opens an email
 * chooser.
 */
package com.zalsara.todo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

public class ActExport extends Activity implements View.OnClickListener, Runnable {
	private static final int MENU_HELP=1;
    
	private Activity context;
	private Button cmdExport;
	private CheckBox chkItems;
	private CheckBox chkEmail;
	private CheckBox chkSync;
	private Spinner cboStorage;
	private EditText txtFileName;
	/**
	 * The option values are copied from the widgets in onClick, so the worker thread reads these
	 * plain fields rather than the views.
	 */
	private boolean sendEmail;
	private boolean deleteFinished;
	private String fileName;
	private Resources res;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.context=this;
        this.res=getResources();
        this.setTitle(Main.title + this.res.getString(R.string.exportItems));
        setContentView(R.layout.export);
        
        // Show the storage device to export to
        this.cboStorage=(Spinner) findViewById(R.id.spinnerStorage);
        ArrayAdapter<String> adapterStorage=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,Main.exportDirs);
        adapterStorage.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.cboStorage.setAdapter(adapterStorage);
        this.cboStorage.setSelection(Main.exportDirectory);
        
        // Show the file name to export
        this.txtFileName=(EditText) findViewById(R.id.textFileName);
		this.txtFileName.setText(Main.exportFile);
        
        // Checkbox "Delete finished items"
		this.chkItems=(CheckBox) findViewById(R.id.checkItems);
		this.chkItems.setChecked(false);
		
        // Checkbox "Email"
		this.chkEmail=(CheckBox) findViewById(R.id.sendEmail);
		this.chkEmail.setChecked(false);
		
		// Cmd Export
		this.cmdExport=(Button) findViewById(R.id.buttonExport);
		this.cmdExport.setOnClickListener(this);
		
        // Checkbox "Sync on web"
		this.chkSync=(CheckBox) findViewById(R.id.checkSync);
		this.chkSync.setChecked(Main.toSync);
        // When sync is unavailable the box is hidden, but onClick still copies its checked state,
        // the restored Main.toSync, back into Main.toSync.
        if (!Main.sync.isAvailable())
        	this.chkSync.setVisibility(View.GONE);
    }
    
    @Override
    public void onStart() {
        super.onStart();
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
        	Main.showHelp(this,"ActExport");
        	break;
        }
        return super.onOptionsItemSelected(item);
    }
	
	public void onClick(View view) {
		if (view==this.cmdExport) {
			// Save export parameters
			Main.exportDirectory=this.cboStorage.getSelectedItemPosition();
			this.fileName=this.txtFileName.getText().toString().trim();
			this.deleteFinished=this.chkItems.isChecked();
			this.sendEmail=this.chkEmail.isChecked();
			Main.toSync=this.chkSync.isChecked();
			
			// A name that is empty after trimming only moves focus to the field, and nothing is
			// exported.
			if (this.fileName.length()==0) {
				this.txtFileName.requestFocus();
			} else if (this.sendEmail && Main.exportDirectory==0) {
				// Sending an eMail is not possible from the first storage entry
				Toast.makeText(this,R.string.msgSdcard,Toast.LENGTH_SHORT).show();
			} else {
				// The dialog is shown before the thread starts because the handler dismisses it
				// when the export ends.
				this.dlgProgress=new ProgressDialog(this);
				this.dlgProgress.setTitle(R.string.exportItems);
				this.dlgProgress.setMessage(this.res.getString(R.string.waitExport));
				this.dlgProgress.show();
				Thread thread = new Thread(this);
				thread.start();
			}
		}
	}
	
	/*
	 * Run the long export operation in a separate thread
	 */ 
	public void run() {
        String fullFileName=this.fileName;
        
        // Append the default extension if none is given
        if (!fullFileName.contains(".")) fullFileName+=Files.DEFAULT_EXTENSION;
        
		// Export items
        this.rc=Files.exportItems(this,fullFileName, 0, this.deleteFinished);
		
		// Ended: raise event for ending with dismiss dialog
		handler.sendEmptyMessage(0);
		
		// The handler is signalled before this block, so the result dialog can appear while the
		// sync and email steps still run. A negative rc means the write failed, and then neither
		// step runs.
		if (this.rc>=0) {
			// If sync shall run, then send now the file to web
			if (Main.toSync)
				Main.sync.sendFile(Main.exportPath,fullFileName,SyncData.TYPE_BACKUP);
				
			// Send as Email
			if (this.sendEmail) {
        		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        		emailIntent.setType("text/plain");
        		// The attachment URI is built from Main.exportPath alone, and the subject uses the
        		// name as typed, without the appended extension.
        		emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + Main.exportPath));

        		// Add the subject
        		emailIntent.putExtra(Intent.EXTRA_SUBJECT, this.fileName);
        		
        		// Show as chooser with title "Send email by:"
                startActivity(Intent.createChooser(emailIntent, this.res.getString(R.string.sendEmail)));
        	}
		}
	}
	
	/*
	 * Ending thread
	 */
	private int rc;
	private ProgressDialog dlgProgress;
	/**
	 * The Handler is created along with the activity, so handleMessage runs on that thread and may
	 * touch the dialog; rc is assigned before the message is sent.
	 */
	private Handler handler=new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Stop the progress dialog
			try {
				// Failures while dismissing are ignored, for example when the window is no longer
				// attached.
				dlgProgress.dismiss();
			} catch(Throwable throwable) {}
			
			// Each non-null part of Main's stored error is appended on its own line to the failure
			// text.
			String error="";
			if (Main.errorMessage!=null)
				error+="\n" + Main.errorMessage;
			if (Main.errorThrowable!=null)
				error+="\n" + Main.errorThrowable.toString();
			
			// A non-negative rc is the exported count: rc=12 shows "12 " followed by the
			// itemsExported text.
			if (rc<0)
				Main.showMessage(context,res.getString(R.string.exportItems),res.getString(R.string.msgFileWrite)+error);
			else
				Main.showInfo(context,res.getString(R.string.exportItems),String.valueOf(rc) + " " + res.getString(R.string.itemsExported));
		}
	};
}
