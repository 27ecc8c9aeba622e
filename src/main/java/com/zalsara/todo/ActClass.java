/*
 * Edits one class record, a new blank one when started with ACTION_INSERT or one loaded by the
 * "rowid" extra, with its name, notes and optional sync settings, and saves it through Main.db.
 * onCreate copies the record's sync fields into working fields that the service list, account
 * dialog and calendar list change while the user edits. onClick(cmdOk) then builds a fresh
 * DatClass from the views and those fields, checks it, and inserts, updates or skips the write.
 * Calendar fetching runs in run() on a worker thread and hands its result through listSync to the
 * Handler, which shows the choice dialog on the UI thread. The activity finishes with RESULT_OK
 * after a save or delete, Main.RESULT_NOREFRESH on cancel and Main.RESULT_NOTFOUND when the row is
 * missing.
 */
package com.zalsara.todo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Vector;

public class ActClass extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, DialogInterface.OnClickListener, Runnable {

    /**
     * Ids given to menu.add and matched again in onOptionsItemSelected.
     */
    private static final int MENU_HELP = 1;
    private static final int MENU_DELETE = 2;

    /**
     * Id passed to showDialog; onCreateDialog builds the dialog for it, and Android keeps a
     * managed dialog for reuse on later calls.
     */
    private static final int DIALOG_ACCOUNTS = 1;

    private EditText txtClass;
    private EditText txtNotes;
    private EditText txtAccount;
    private EditText txtPassword;

    private Button cmdSyncService;
    private Button cmdAccountList;
    private Button cmdSyncList;

    private Spinner cboPriority;
    private Spinner cboPeriodicity;
    private Spinner cboSyncType;

    private TextView lblAccount;
    private TextView lblPassword;
    private TextView lblSyncList;

    private TextView lblPriority;
    private TextView lblPeriodicity;
    private TextView lblSyncType;

    private Button cmdOk;
    private Button cmdCancel;

    private Resources res;

    private Intent intent;
    private ActClass context;
    private DatClass datClass;
    private ProgressDialog dlgProgress;

    /**
     * Working copies of the record's sync settings. syncService and syncListId are read when
     * saving; syncAccount and syncPassword feed setVisibilityViews and the credentials used by
     * run().
     */
    private int syncService;
    private String syncAccount;
    private String syncPassword;
    private String syncListId;

    /**
     * State of the selection dialog now open: the values it lists and the button whose text takes
     * the choice. onItemClick compares selectionButton to tell the service list from the calendar
     * list.
     */
    private List<String> selectionValues;
    private Button selectionButton;
    private Dialog selectionDialog;
    private ListView selectionList;
    private ArrayAdapter<String> selectionAdapter;
    /**
     * Kept so the shared DialogInterface onClick can recognise the delete confirmation.
     */
    private DialogInterface dlgDelete;

    /**
     * Position in Main.googleAccounts of the chosen device account, or -1 when account and
     * password are typed into txtAccount and txtPassword.
     */
    private int idxAccount;

    /**
     * Calendars from run(), or null when the account check fails; its order matches the titles
     * from SyncObject.getTitles, so a list position indexes both.
     */
    private Vector<SyncObject> listSync;

    /**
     * Called when the activity is first created.
     */
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        res = getResources();
        intent = getIntent();
        context = this;

        // Any action other than ACTION_INSERT loads by the "rowid" extra, which reads as 0 when
        // absent.
        if (intent.getAction().equals(Intent.ACTION_INSERT)) {
            datClass = new DatClass("");
            setTitle(Main.title + res.getString(R.string.newClass));
        } else {
            datClass = Main.db.getClass(intent.getLongExtra("rowid", 0));
            setTitle(Main.title + res.getString(R.string.editClass));
        }

        // Returning here skips the view setup that reads datClass fields.
        if (datClass == null) {
            setResult(Main.RESULT_NOTFOUND);
            finish();
            return;
        }

        // Copied before the views are built because setVisibilityViews, called at the end, reads
        // syncAccount and syncPassword.
        syncService = datClass.syncService;
        syncListId = datClass.syncListId;
        syncAccount = datClass.syncAccount;
        syncPassword = datClass.syncPassword;
        
        setContentView(R.layout.edit_class);

        txtClass = (EditText) findViewById(R.id.textClass);
        txtClass.setText(datClass.class1);

        txtNotes = (EditText) findViewById(R.id.textNotes);
        txtNotes.setText(datClass.notes);

        txtAccount = (EditText) findViewById(R.id.textAccount);
        txtPassword = (EditText) findViewById(R.id.textPassword);

        cmdSyncService = (Button) findViewById(R.id.textSyncService);
        // syncService is used as a position in Main.strSyncService, the same way onItemClick
        // stores the picked position as the service.
        cmdSyncService.setText(Main.strSyncService.elementAt(syncService));
        cmdSyncService.setOnClickListener(this);

        cmdSyncList = (Button) findViewById(R.id.textSyncList);
        // The button shows only the list's name; its id is held apart in syncListId.
        cmdSyncList.setText(datClass.syncList);
        cmdSyncList.setOnClickListener(this);

        cmdAccountList = (Button) findViewById(R.id.textAccountList);
        cmdAccountList.setOnClickListener(this);

        cboPriority = (Spinner) findViewById(R.id.spinnerPriority);
        ArrayAdapter<String> prioAdapter = new ArrayAdapter<String>(this,
            android.R.layout.simple_spinner_item, Main.strPriority);
        prioAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cboPriority.setAdapter(prioAdapter);
        // Spinner positions are stored as the sync values, so syncPriority, syncPeriodicity and
        // syncType are positions in Main.strPriority, Main.strPeriodicity and Main.strSyncType.
        cboPriority.setSelection(datClass.syncPriority);

        cboPeriodicity = (Spinner) findViewById(R.id.spinnerPeriodicity);
        ArrayAdapter<String> periodicityAdapter = new ArrayAdapter<String>(this,
            android.R.layout.simple_spinner_item, Main.strPeriodicity);
        periodicityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cboPeriodicity.setAdapter(periodicityAdapter);
        cboPeriodicity.setSelection(datClass.syncPeriodicity);

        cboSyncType = (Spinner) findViewById(R.id.spinnerSyncType);
        ArrayAdapter<String> syncTypeAdapter = new ArrayAdapter<String>(this,
            android.R.layout.simple_spinner_item, Main.strSyncType);
        syncTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cboSyncType.setAdapter(syncTypeAdapter);
        cboSyncType.setSelection(datClass.syncType);

        cmdOk = (Button) findViewById(R.id.buttonOk);
        cmdOk.setOnClickListener(this);
        
        cmdCancel = (Button) findViewById(R.id.buttonCancel);
        cmdCancel.setOnClickListener(this);

        lblSyncList = (TextView) findViewById(R.id.labelSyncList);
        lblAccount = (TextView) findViewById(R.id.labelAccount);
        lblPassword = (TextView) findViewById(R.id.labelPassword);
        lblPriority = (TextView) findViewById(R.id.labelPriority);
        lblPeriodicity = (TextView) findViewById(R.id.labelPeriodicity);
        lblSyncType = (TextView) findViewById(R.id.labelSyncType);

        // Runs last because it touches the labels looked up just above.
        setVisibilityViews(syncService);

    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        menu.add(0, MENU_HELP, 0, R.string.help).setShortcut('1', 'h').setIcon(android.R.drawable.ic_menu_help);
        menu.add(0, MENU_DELETE, 0, R.string.removeClass).setShortcut('2', 's').setIcon(android.R.drawable.ic_menu_delete);

        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_HELP:
                Main.showHelp(this, "ActClass");
                break;
            case MENU_DELETE:
                // The confirmation can't be cancelled; "no" has no listener and only closes it,
                // while "yes" goes to this activity's DialogInterface onClick.
                dlgDelete = new AlertDialog.Builder(this).setTitle(res.getString(R.string.deleteConfTitle) + " " + datClass.class1).setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.deleteConfClass).setNegativeButton(R.string.noButton, null).setPositiveButton(R.string.yesButton, this).setCancelable(false).show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only the delete confirmation reaches here with a known dialog, and only its positive button
     * has this listener. deleteClass returns 0 on success; any other value shows an error and
     * leaves the screen open.
     */
    public void onClick(DialogInterface dialog, int button) {
        if (dialog == dlgDelete) {
            if (Main.db.deleteClass(datClass) != 0) {
                Main.showMessage(this, R.string.errorDb, R.string.msgRemoveClass);
            } else {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    /**
     * Back runs the OK path: it saves and finishes when input is valid, but on a failed check only
     * the toast shows and the screen stays. Returning true stops the default back handling from
     * closing the activity.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                onClick(cmdOk);
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }

        return result;
    }

    public void onClick(View view) {

        // msgId stays 0 when nothing changed, so no toast is shown then.
        int rc, msgId = 0;

        if (view == cmdOk) {

            // Checks run in order: name, then for a sync service the list, then typed account and
            // password. Each failure shows a toast, moves focus and returns without saving.
            DatClass tmpClass = new DatClass(txtClass.getText().toString().trim());
            tmpClass.notes=txtNotes.getText().toString().trim();
            tmpClass.syncService=syncService;

            if (tmpClass.class1.length() == 0) {
                Toast.makeText(this, R.string.msgClass, Toast.LENGTH_LONG).show();
                txtClass.requestFocus();
                return;
            } else if (tmpClass.syncService != Main.SYNC_SERVICE_NONE) {

                tmpClass.syncPriority=cboPriority.getSelectedItemPosition();
                tmpClass.syncPeriodicity=cboPeriodicity.getSelectedItemPosition();
                tmpClass.syncType=cboSyncType.getSelectedItemPosition();
                tmpClass.syncList=cmdSyncList.getText().toString().trim();
                tmpClass.syncListId = syncListId;
                if (tmpClass.syncList.length() == 0) {
                    Toast.makeText(this, (tmpClass.syncService == Main.SYNC_SERVICE_CALENDAR) ? R.string.msgCalendar : R.string.msgList, Toast.LENGTH_LONG).show();
                    txtClass.requestFocus();
                    return;
                } else {
                    // With typed credentials both must be non-empty; with a device account its
                    // name from Main.googleAccounts is stored and no password is set from the
                    // field.
                    if (idxAccount < 0) {
                        tmpClass.syncAccount=txtAccount.getText().toString().trim();
                        tmpClass.syncPassword=txtPassword.getText().toString().trim();
                        if (tmpClass.syncAccount.length() == 0) {
                            Toast.makeText(this, R.string.msgAccount, Toast.LENGTH_LONG).show();
                            txtAccount.requestFocus();
                            return;
                        } else if (tmpClass.syncPassword.length() == 0) {
                            Toast.makeText(this, R.string.msgPassword, Toast.LENGTH_LONG).show();
                            txtPassword.requestFocus();
                            return;
                        }
                    } else {
                        tmpClass.syncAccount = Main.googleAccounts[idxAccount];
                    }
                }
            }

            // A negative rowid is treated as not yet stored, so the record is inserted.
            if (datClass.rowid < 0) {
                rc = Main.db.insertClass(tmpClass);
                msgId = R.string.msgClassInserted;
            } else if (tmpClass.class1.equals(datClass.class1) &&
                    tmpClass.syncAccount.equals(datClass.syncAccount) &&
                    tmpClass.syncPassword.equals(datClass.syncPassword) &&
                    tmpClass.syncList.equals(datClass.syncList) &&
                    tmpClass.syncListId.equals(datClass.syncListId) &&
                    tmpClass.syncService == datClass.syncService &&
                    tmpClass.syncPriority == datClass.syncPriority &&
                    tmpClass.syncPeriodicity == datClass.syncPeriodicity &&
                    tmpClass.syncType == datClass.syncType &&
                    tmpClass.notes.equals(datClass.notes)) {
                // Nothing changed: no database write and no toast, yet the code below still syncs
                // and finishes with RESULT_OK. For example, opening a class and pressing back
                // without edits writes nothing but still calls SyncService.syncClass.
                rc = 0;
            } else {
                rc = Main.db.updateClass(datClass, tmpClass);
                msgId = R.string.msgClassUpdated;
            }

            // Any other status is reported along with Database.lastError.
            switch (rc) {
                // The class name goes back in the same launch intent so the caller can see which
                // class was saved.
                case 0:
                    if (msgId > 0) {
                        Toast.makeText(this, msgId, Toast.LENGTH_SHORT).show();
                    }
                    SyncService.syncClass(null, tmpClass);
                    intent.putExtra("class", tmpClass.class1);
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
                // Database.DB_ERROR_CONSTRAINT gets its own save message; in all error cases the
                // activity stays open so the user can correct and retry.
                case Database.DB_ERROR_CONSTRAINT:
                    Main.showMessage(this, R.string.errorDb, R.string.msgSaveClass);
                    break;
                case Database.DB_ERROR_FULL:
                    Main.showMessage(this, R.string.errorDb, R.string.msgDbFull);
                    break;
                default:
                    Main.showMessage(this, res.getString(R.string.errorDb), res.getString(R.string.msgDbError) + Database.lastError);
                    break;
            }

        } else if (view == cmdCancel) {

            // Leaves without saving; the record loaded in onCreate is untouched.
            setResult(Main.RESULT_NOREFRESH);
            finish();

        } else if (view == cmdSyncService) {

            // A fresh list dialog over Main.strSyncService is built on each click; the choice is
            // handled in onItemClick.
            selectionValues = Main.strSyncService;
            selectionButton = cmdSyncService;
            selectionList = new ListView(this);
            selectionAdapter = new ArrayAdapter<String>(this, R.layout.list_dialog, R.id.list_dialog_TextView, selectionValues);
            selectionList.setAdapter(selectionAdapter);
            selectionList.setOnItemClickListener(this);
            selectionDialog = new Dialog(this);
            selectionDialog.setContentView(selectionList);
            selectionDialog.setTitle(R.string.selectService);
            selectionDialog.setCanceledOnTouchOutside(true);
            selectionDialog.show();

        } else if (view == cmdSyncList) {

            // Only the calendar service fetches lists here; for other services this button does
            // nothing.
            switch (syncService) {
                case Main.SYNC_SERVICE_CALENDAR:
                    // Chooses the credentials run() will check: the typed pair, or the device
                    // account with an empty password.
                    if (idxAccount < 0) {
                        syncAccount = txtAccount.getText().toString().trim();
                        syncPassword = txtPassword.getText().toString().trim();
                    } else {
                        syncAccount = Main.googleAccounts[idxAccount];
                        syncPassword = "";
                    }

                    // The worker thread starts before dlgProgress is assigned, but the Handler's
                    // message is handled on this same UI thread only after this click returns, so
                    // dismiss never sees an unset dialog.
                    Thread listThread = new Thread(this);
                    listThread.start();
                    dlgProgress = ProgressDialog.show(this, "", Main.res.getString(R.string.getcalWait), true, false);
                    break;
            }

        } else if (view == cmdAccountList) {
          showDialog(DIALOG_ACCOUNTS);
        }
    }

    /**
     * position indexes selectionValues and, for the calendar list, listSync in the same order.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String value = selectionValues.get(position);
        selectionButton.setText(value);
        selectionDialog.cancel();

        if (selectionButton == cmdSyncService) {
            // Called with position before syncService is updated; setVisibilityViews uses its
            // argument and not the field.
            setVisibilityViews(position);
            syncService = position;
        } else if (selectionButton == cmdSyncList) {
            SyncObject syncObject = listSync.elementAt(position);
            // A read-only calendar forces the sync type to read; any other calendar selects write.
            cboSyncType.setSelection(syncObject.readOnly ? Main.SYNC_TYPE_READ : Main.SYNC_TYPE_WRITE);
            syncListId = syncObject.id;
        }
    }

    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_ACCOUNTS:
                AlertDialog.Builder builder;

                builder = new AlertDialog.Builder(this);
                builder.setTitle(res.getString(R.string.selectGoogleAccount));
                // Choosing the last entry means typing credentials: idxAccount becomes -1 and the
                // account is cleared. Any other entry picks that device account with an empty
                // password.
                builder.setItems(Main.main.getGoogleAccounts(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int idx) {
                        if (idx == Main.googleAccounts.length - 1) {
                            idxAccount = -1;
                            syncAccount = "";
                        } else {
                            idxAccount = idx;
                            syncAccount = Main.googleAccounts[idx];
                            syncPassword = "";
                        }
                        // The chosen list belonged to the previous account, so it is cleared.
                        // setVisibilityViews then works out idxAccount again from syncAccount and
                        // syncPassword.
                        cmdSyncList.setText("");
                        setVisibilityViews(syncService);
                    }
                });
                dialog = builder.create();
                break;
            default:
                dialog = null;
        }
        return dialog;
    }

    /**
     * Takes the service as a parameter so onItemClick can call it before syncService changes. Each
     * case sets the visibility of the sync views and resets idxAccount for the calendar and tasks
     * services.
     */
    public void setVisibilityViews(int position) {
        switch (position) {
            case Main.SYNC_SERVICE_NONE:

                cmdAccountList.setVisibility(View.GONE);
                cmdSyncList.setVisibility(View.GONE);
                lblSyncList.setVisibility(View.GONE);
                lblAccount.setVisibility(View.GONE);
                txtAccount.setVisibility(View.GONE);
                lblPassword.setVisibility(View.GONE);
                txtPassword.setVisibility(View.GONE);
                lblPriority.setVisibility(View.GONE);
                cboPriority.setVisibility(View.GONE);
                lblPeriodicity.setVisibility(View.GONE);
                cboPeriodicity.setVisibility(View.GONE);
                lblSyncType.setVisibility(View.GONE);
                cboSyncType.setVisibility(View.GONE);

                break;

            case Main.SYNC_SERVICE_CALENDAR:

                // For the calendar, the account button's default text is the last entry of
                // Main.googleAccounts, the typing option.
                lblSyncList.setText(R.string.calendar);
                lblSyncList.setVisibility(View.VISIBLE);
                cmdSyncList.setVisibility(View.VISIBLE);
                lblAccount.setVisibility(View.VISIBLE);
                txtAccount.setVisibility(View.VISIBLE);
                lblPassword.setVisibility(View.VISIBLE);
                txtPassword.setVisibility(View.VISIBLE);
                lblPriority.setVisibility(View.VISIBLE);
                cboPriority.setVisibility(View.VISIBLE);
                lblPeriodicity.setVisibility(View.VISIBLE);
                cboPeriodicity.setVisibility(View.VISIBLE);
                lblSyncType.setVisibility(View.VISIBLE);
                cboSyncType.setVisibility(View.VISIBLE);

                txtAccount.setText(syncAccount);
                txtPassword.setText(syncPassword);
                idxAccount = -1;
                if (Main.googleAccounts == null) {
                    cmdAccountList.setVisibility(View.GONE);
                } else {
                    cmdAccountList.setVisibility(View.VISIBLE);
                    cmdAccountList.setText(Main.googleAccounts[Main.googleAccounts.length-1]);
                    // A device account is recognised only when the stored password is empty and
                    // the account matches an entry. Example: syncAccount equal to
                    // googleAccounts[0] with syncPassword "" gives idxAccount 0, the button shows
                    // that account and the typed fields are hidden. With no match, txtAccount is
                    // left blank.
                    if (syncPassword.length() == 0) {
                        txtAccount.setText("");
                        for (int idx = 0; idx < Main.googleAccounts.length; idx++) {
                            if (Main.googleAccounts[idx].equals(syncAccount)) {
                                idxAccount = idx;
                                cmdAccountList.setText(syncAccount);
                            }
                        }
                        if (idxAccount >= 0) {
                            txtAccount.setVisibility(View.GONE);
                            txtPassword.setVisibility(View.GONE);
                            lblPassword.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case Main.SYNC_SERVICE_TASKS:

                lblSyncList.setText(R.string.taskList);
                lblSyncList.setVisibility(View.VISIBLE);
                cmdSyncList.setVisibility(View.VISIBLE);
                lblAccount.setVisibility(View.VISIBLE);
                txtAccount.setVisibility(View.VISIBLE);
                lblPassword.setVisibility(View.VISIBLE);
                txtPassword.setVisibility(View.VISIBLE);
                lblPriority.setVisibility(View.VISIBLE);
                cboPriority.setVisibility(View.VISIBLE);
                lblPeriodicity.setVisibility(View.VISIBLE);
                cboPeriodicity.setVisibility(View.VISIBLE);
                // The tasks service hides the sync type, so the saved value is whatever position
                // that spinner last held.
                lblSyncType.setVisibility(View.GONE);
                cboSyncType.setVisibility(View.GONE);

                // A task list has no device accounts: its account and password are typed.
                txtAccount.setText(syncAccount);
                txtPassword.setText(syncPassword);
                idxAccount = -1;
                break;
        }
    }

    /**
     * Runs on the worker thread and touches no views; it only sets listSync and posts an empty
     * message.
     */
    public void run() {

        // A failed account check leaves listSync null, which the Handler reports as failed
        // authentication.
        if (!WebGoogleCalendar.checkAccount(this, syncAccount, syncPassword)) {
            listSync = null;
        } else {
            listSync = WebGoogleCalendar.getCalendars();
        }

        handler.sendEmptyMessage(0);
    }

    /**
     * Created while the activity is built on the UI thread, so it is bound to that thread's looper
     * and handleMessage may update views.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {

            dlgProgress.dismiss();

            if (listSync == null) {
                Toast.makeText(context, R.string.msgAuthFailed, Toast.LENGTH_LONG).show();
            } else {
                selectionValues = SyncObject.getTitles(listSync);

                selectionButton = cmdSyncList;
                selectionList = new ListView(context);
                selectionAdapter = new ArrayAdapter<String>(context, R.layout.list_dialog, R.id.list_dialog_TextView, selectionValues);
                selectionList.setAdapter(selectionAdapter);
                selectionList.setOnItemClickListener(context);

                // The old list name is cleared before the choice is shown; if the dialog is closed
                // without a pick, saving then fails the empty-list check with the calendar
                // message.
                cmdSyncList.setText("");
                selectionDialog = new Dialog(context);
                selectionDialog.setContentView(selectionList);
                selectionDialog.setTitle(res.getString(R.string.selectCalendar));
                selectionDialog.setCanceledOnTouchOutside(true);
                selectionDialog.show();
            }
        }
    };
}
