package com.zalsara.todo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Screen for creating or editing one category of a class.
 */
public class ActCategory extends Activity implements View.OnClickListener, DialogInterface.OnClickListener {

    private static final int MENU_HELP = 1;
    private static final int MENU_DELETE = 2;

    private EditText txtName;
    private EditText txtNotes;
    private Button cmdOk;
    private Button cmdCancel;
    private Resources res;
    private Intent intent;
    private DatCategory datCategory;
    private DialogInterface dlgDelete;

    /**
     * Called when the activity is first created.
     */
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        res = getResources();
        intent = getIntent();

        // ACTION_INSERT starts a blank category of the class in the "class" extra; any other action
        // loads the row given by the "rowid" extra.
        if (Intent.ACTION_INSERT.equals(intent.getAction())) {
            datCategory = new DatCategory(intent.getStringExtra("class"), "");
            setTitle(Main.title + res.getString(R.string.newCategory));
        } else {
            datCategory = Main.db.getCategory(intent.getLongExtra("rowid", 0));
            setTitle(Main.title + res.getString(R.string.editCategory));
        }

        if (datCategory == null) {
            setResult(Main.RESULT_NOTFOUND);
            finish();
            return;
        }

        setContentView(R.layout.edit_category);

        ((TextView) findViewById(R.id.textClass)).setText(datCategory.class1);

        txtName = (EditText) findViewById(R.id.textName);
        txtName.setText(datCategory.category);

        txtNotes = (EditText) findViewById(R.id.textNotes);
        txtNotes.setText(datCategory.notes);

        cmdOk = (Button) findViewById(R.id.buttonOk);
        cmdOk.setOnClickListener(this);

        cmdCancel = (Button) findViewById(R.id.buttonCancel);
        cmdCancel.setOnClickListener(this);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        menu.add(0, MENU_HELP, 0, R.string.help).setShortcut('1', 'h').setIcon(android.R.drawable.ic_menu_help);
        menu.add(0, MENU_DELETE, 0, R.string.removeCategory).setShortcut('2', 's').setIcon(android.R.drawable.ic_menu_delete);

        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_HELP:
                Main.showHelp(this, "ActCategory");
                break;
            case MENU_DELETE:
                dlgDelete = new AlertDialog.Builder(this).setTitle(res.getString(R.string.deleteConfTitle) + " " + datCategory.category).setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.deleteConfCategory).setNegativeButton(R.string.noButton, null).setPositiveButton(R.string.yesButton, this).setCancelable(false).show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onClick(DialogInterface dialog, int button) {
        if (dialog == dlgDelete) {
            if (Main.db.deleteCategory(datCategory) != 0) {
                Main.showMessage(this, R.string.errorDb, R.string.msgRemoveCategory);
            } else {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back saves like OK; only Cancel leaves without saving.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onClick(cmdOk);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onClick(View view) {

        int rc, msgId = 0;

        if (view == cmdOk) {

            DatCategory tmpCategory = new DatCategory(datCategory.class1, txtName.getText().toString().trim());
            tmpCategory.notes = txtNotes.getText().toString().trim();

            if (tmpCategory.category.length() == 0) {
                Toast.makeText(this, R.string.msgCategory, Toast.LENGTH_LONG).show();
                txtName.requestFocus();
                return;
            }

            if (datCategory.rowid < 0) {
                rc = Main.db.insertCategory(tmpCategory);
                msgId = R.string.msgCategoryInserted;
            } else if (tmpCategory.category.equals(datCategory.category) &&
                    tmpCategory.notes.equals(datCategory.notes)) {
                // Nothing changed, so nothing is written.
                rc = 0;
            } else {
                rc = Main.db.updateCategory(datCategory, tmpCategory);
                msgId = R.string.msgCategoryUpdated;
            }

            switch (rc) {
                case 0:
                    if (msgId > 0) {
                        Toast.makeText(this, msgId, Toast.LENGTH_SHORT).show();
                    }
                    intent.putExtra("category", tmpCategory.category);
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
                case Database.DB_ERROR_CONSTRAINT:
                    Main.showMessage(this, R.string.errorDb, R.string.msgSaveCategory);
                    break;
                case Database.DB_ERROR_FULL:
                    Main.showMessage(this, R.string.errorDb, R.string.msgDbFull);
                    break;
                default:
                    Main.showMessage(this, res.getString(R.string.errorDb), res.getString(R.string.msgDbError) + Database.lastError);
                    break;
            }

        } else if (view == cmdCancel) {

            setResult(Main.RESULT_NOREFRESH);
            finish();
        }
    }
}
