package com.zalsara.todo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Resources;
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

import java.io.File;

/*
 * Import items from a file.
 */
public class ActImport 
  extends Activity
  implements View.OnClickListener, Runnable {

  //---variables for passed objects---
  private String fileName;  //Name of file to import
  private boolean includeFinished;  //Import items marked as finished?
  /**
   * Written by the background thread in run() and read only in handleMessage, after run() sends
   * its message.
   */
  private int rc;  //Number of imported items, negative on error

  private Activity context;

  //---variables for controls---
  private EditText txtFileName;  //Enter the file name
  private CheckBox chkItems;  //Include items marked as finished
  private CheckBox chkSync;  //Import from Sync directory
  private Spinner cboStorage;  //Select the directory
  private ProgressDialog dlgProgress;
  private Button cmdImport;

  //---menu identifiers---
  private static final int MENU_HELP= Menu.FIRST;

  private Resources res;

  //---handler for the background thread to communicate with the UI thread---
  private Handler handler= new Handler() {
    @Override
    public void handleMessage(Message msg) {
      String str;

      // A failure to dismiss is ignored so the result message is still shown.
      try {
        dlgProgress.dismiss();
      } catch (Throwable ignore) {
      }
      str= "";
      if (Main.errorMessage != null) str+= "\n" + Main.errorMessage;
      if (Main.errorThrowable != null) str+= "\n" + Main.errorThrowable.toString();
      if (rc < 0) {
        Main.showMessage(context,
                         res.getString(R.string.importItems),
                         res.getString(R.string.msgFileRead) + str);
      } else {
        Main.showInfo(context,
                      res.getString(R.string.importItems),
                      rc + " " + res.getString(R.string.itemsImported));
      }
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    context= this;

    //---get the resources---
    res= getResources();
    setTitle(Main.title + res.getString(R.string.importItems));

    //---present screen for input---
    setContentView(R.layout.export);

    //---setup the screen---
    cboStorage= (Spinner) findViewById(R.id.spinnerStorage);
    ArrayAdapter<String> adapter= new ArrayAdapter<String>(this, 
            android.R.layout.simple_spinner_item, Main.exportDirs);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
    cboStorage.setAdapter(adapter);
    cboStorage.setSelection(Main.exportDirectory);
    txtFileName= (EditText) findViewById(R.id.textFileName);
    txtFileName.setText(Main.exportFile);
    chkItems= (CheckBox) findViewById(R.id.checkItems);
    chkItems.setText(R.string.includeFinished);
    chkItems.setChecked(true);
    cmdImport= (Button) findViewById(R.id.buttonExport);
    cmdImport.setText(R.string.button_import);
    cmdImport.setOnClickListener(this);
    findViewById(R.id.sendEmail).setVisibility(View.INVISIBLE);

    chkSync= (CheckBox) findViewById(R.id.checkSync);
    chkSync.setChecked(Main.fromSync);
    if (!Main.sync.isAvailable()) chkSync.setVisibility(View.GONE);
  } //onCreate

  //---creates the menu items---
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    MenuItem mnuHelp= menu.add(0,
                               MENU_HELP,
                               0,
                               R.string.help)
                          .setShortcut('1', 'h');
    mnuHelp.setIcon(android.R.drawable.ic_menu_help);
    return true;
  } //onCreateOptionsMenu

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case MENU_HELP:
        Main.showHelp(this, "ActImport");
        break;
    } //switch
    return super.onOptionsItemSelected(item);
  } //onOptionsItemSelected

  public void onClick(View v) {
    if (v == cmdImport) {
      // The chosen directory and sync flag are stored in Main even when no file name is given.
      Main.exportDirectory= cboStorage.getSelectedItemPosition();
      fileName= txtFileName.getText().toString().trim();
      includeFinished= chkItems.isChecked();
      Main.fromSync= chkSync.isChecked();
      // An empty or blank name starts nothing; focus returns to the name field.
      if (fileName.length() == 0) {
        txtFileName.requestFocus();
      } else {
        //---start import---
        dlgProgress= new ProgressDialog(this);
        dlgProgress.setTitle(R.string.importItems);
        dlgProgress.setMessage(res.getString(R.string.waitImport));
        dlgProgress.show();
        // The import runs off the UI thread so the progress dialog stays responsive; the result
        // comes back through handler.
        Thread thread= new Thread(this);
        thread.start();
      } //if (fileName.length() == 0)
    } //if (v == cmdImport)
  } //onClick

  //---executed in the background thread---
  public void run () {
    String fullFileName;
    File file;

    fullFileName= fileName;
    if (!fileName.contains(".")) fullFileName+= Files.DEFAULT_EXTENSION;
    if (Main.fromSync) {
      //---remove the local file and load via Sync---
      file= Files.getImportFile(fullFileName);
      // The local copy is deleted before fetching so that an older file is not imported in place
      // of the synced one.
      file.delete();
      Main.sync.getFile(fullFileName, SyncData.TYPE_BACKUP);
    }
    rc= Files.importItems(this, fullFileName, includeFinished);
    handler.sendEmptyMessage(0);
  } //run
} //class ActImport
