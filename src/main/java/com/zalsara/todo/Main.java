/*
 * Holds process-wide state for the to-do app as static fields and sets it up when Android creates
 * the application. onCreate stores the instance, creates the sync client and database, loads saved
 * preferences, fills the localized string tables from resources, seeds default classes into an
 * empty database and starts a sync; other code then reads these statics directly. getSettings and
 * setSettings mirror each other over the same preference keys, covering both this class's fields
 * and DatFilter's filter fields. The static helpers show dialogs, fall back to a toast through the
 * application instance when a dialog cannot be shown, and build numeric timestamps.
 */
package com.zalsara.todo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Main instantiates the database and the dialog screen not dependent on an activity
 * Global parameters and constants are defined here
 */
public class Main extends Application {

  public static Main main;
  public static Resources res;
  public static Database db;
  public static SyncClient sync;
  public static TelephonyManager telMgr;
  
  public static String title;
  public static boolean licenseAgreed = false, c = true, cc = false;
  public static String ownerName = "", ownerLocation = "", ownerCountry = "";
  public static long licenseKey = 0;
  public static final int TIME_24H_ON = 0, TIME_24H_OFF = 1;
  /**
   * Created lazily and reused by getTimestampNow, which resets its time to now on every call.
   */
  private static Calendar calendar = null;
  public static boolean fromSync = false, toSync = false;
  public static String[] googleAccounts = null;
  public static int time24h = 0;
  public static String[] strPriority = new String[6];
  public static String[] strRepUnit = new String[5];
  public static String[] strPeriodicity = new String[5];
  /**
   * Five entries, the same count as the strPeriodicity labels: 10080 is seven days of 1440
   * minutes, 480 is eight hours, 240 four hours and 60 one hour.
   */
  public static int[] minutesPeriod = {10080, 1440, 480, 240, 60}; // minutes per period
  public static final int SYNC_TYPE_READ = 0, SYNC_TYPE_WRITE = 1;
  public static String[] strSyncType = new String[2];
  public static final int SYNC_SERVICE_NONE = 0, SYNC_SERVICE_CALENDAR = 1, SYNC_SERVICE_TASKS = 2;
  public static Vector<String> strSyncService = new Vector<String>();
  public static int[] colorBar = {0xFF000000,
    0xFF195299, 0xFF3C831A, 0xFFE1A900, 0xFFE15600, 0xFFC11C00}; // full filled
  public static int[] colorTitle = {0xFF000000,
    0x99195299, 0x993C831A, 0x99BBBB00, 0x99EE5600, 0x99EE1C00}; // translucent 40%
  public static int[] colorWidget = {0xC0000000,
    0xFFE1A900, 0xFFE15600, 0xFFC11C00};
  public static String[] strSort = new String[4];
  public static long unlockedTime = 0, UNLOCK_TIME_MILLIS = 60 * 1000; // one minute
  public static int updateVersion = 0;
  public static int exportDirectory = 1; // index into exportDirs
  public static String exportFile = "gbaTodo", exportDir = "gbaTodo";
  /**
   * final only fixes the array reference; onCreate overwrites both entries with localized strings,
   * and exportDirectory picks one of them by index.
   */
  public static final String[] exportDirs = {"data", "sdcard"};
  public static String emailTo = "", emailCC = "";
  public static boolean shortView = false;
  public static Throwable errorThrowable = null;
  public static String errorMessage = null;
  public static String dirName = null, exportPath = null;
  public static boolean sdkVersion15 = false;
  public static String recentClass = "";
  public static String recentCategory = "";
  public static int recentTime = 0;
  /**
   * Twenty-six lowercase letters followed by ten digits, 36 characters in all.
   */
  public static final char keyChars[] = {
    'a','b','c','d','e','f','g','h','i','j','k','l','m','n','o','p','q','r','s','t','u','v','w','x','y','z',
    '0','1','2','3','4','5','6','7','8','9'};

  public static final String ACTION_SYNC_NOTIFY = "com.zalsara.todo.SyncNotify";
  public static final String ACTION_SYNC_ALL = "com.zalsara.todo.SyncAll";

  // request code actions for startActivityForResult
  public static final int REQUEST_CODE_EDIT = 1;
  public static final int REQUEST_CODE_INSERT = 2;
  public static final int REQUEST_CODE_LIST = 3;
  public static final int REQUEST_CODE_VIEW = 4;
  public static final int REQUEST_CODE_CLASS = 5;
  public static final int REQUEST_CODE_CATEGORY = 6;
  public static final int REQUEST_CODE_CAMERA = 7;
  
  // result code actions for setResult
  public static final int RESULT_CANCELED = 0;
  /**
   * These two equal Android's Activity.RESULT_CANCELED and Activity.RESULT_OK values, so results
   * set with either constant compare equal.
   */
  public static final int RESULT_OK = -1;
  public static final int RESULT_NOTFOUND = 2;
  public static final int RESULT_NOREFRESH = 3;

  public static final String LOG = "gbaTodoA";
  public static final String mainQueue = "gbaTodo";
  public static final String SETTINGS_NAME = "com.zalsara.todo";

  public static void showHelp(Activity activity, String currentTopic){
    Intent intent = new Intent();
    if (currentTopic != null)
      intent.putExtra("topic", currentTopic);
    intent.setClassName(activity.getBaseContext(), "com.zalsara.todo.ActHelp");
    activity.startActivity(intent);
  }
  
  public static void showInfo(Context context, String title, String text){
    try {
      AlertDialog alert = new AlertDialog.Builder(context).create();
      alert.setIcon(android.R.drawable.ic_dialog_info);
      alert.setMessage(text);
      alert.setTitle(title);
      alert.setCanceledOnTouchOutside(true);
      alert.show();
    } catch(Throwable t) {
      // Runs when building or showing the dialog throws; the toast uses the application instance,
      // so it does not depend on the context that was passed in.
      Toast.makeText(main, title + ": " + text, Toast.LENGTH_LONG).show();
    }
  }

  public static void showMessage(Context context, String title, String text){
    try {
      AlertDialog alert = new AlertDialog.Builder(context).create();
      alert.setMessage(text);
      alert.setTitle(title);
      alert.setCanceledOnTouchOutside(true);
      alert.show();
    } catch(Throwable t) {
      Toast.makeText(main, title + ": " + text, Toast.LENGTH_LONG).show();
    }
  }

  public static void showMessage(Context context, int title, int message){
    // Resolves both ids through the application's resources, so the context argument is only used
    // to build the dialog.
    Resources res = main.getResources();
    try {
      AlertDialog alert = new AlertDialog.Builder(context).create();
      alert.setMessage(res.getString(message));
      alert.setTitle(res.getString(title));
      alert.setCanceledOnTouchOutside(true);
      alert.show();
    } catch(Throwable t) {
      Toast.makeText(main, res.getString(title) + ": " + res.getString(message), Toast.LENGTH_LONG).show();
    }
  }

  public static long getTimestampNow(){
    if (calendar == null)
      calendar = Calendar.getInstance();
    calendar.setTime(new Date());
    int year = calendar.get(Calendar.YEAR);
    int month = calendar.get(Calendar.MONTH) + 1;
    int day = calendar.get(Calendar.DAY_OF_MONTH);
    int hour = calendar.get(Calendar.HOUR_OF_DAY);
    int min = calendar.get(Calendar.MINUTE);
    int sec = calendar.get(Calendar.SECOND);
    // Packs the clock as HHmmss digits: 9:05:07 gives 9*10000 + 5*100 + 7 = 90507.
    int time = hour * 10000 + min * 100 + sec;
    // Packs the calendar date the same way as yyyyMMdd digits; Calendar.MONTH is zero-based, hence
    // the plus one above.
    int date = year * 10000 + month * 100 + day;
    // The cast is needed because date * 1000000 is far beyond int range.
    return (long)date * 1000000l + time;
  }

  /**
   * Copies the accounts into a new array one slot longer and puts the localized unmanaged-account
   * label in the last slot, so two accounts yield three entries. If no accounts come back or the
   * lookup throws, the previous googleAccounts value, null at first, is returned unchanged. It
   * reads res, so it must run after onCreate has set it.
   */
  public String[] getGoogleAccounts(){
    try {
      String[] ga = WebGoogleAccount.getAccounts();
      if (ga != null){
        googleAccounts = new String[ga.length + 1];
        System.arraycopy(ga, 0, googleAccounts, 0, ga.length);
        googleAccounts[ga.length] = res.getString(R.string.unmanagedAccount);
      }
    } catch(Throwable t) {
      Log.d(LOG, "AccountManager not available");
    }
    return googleAccounts;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    
    // global variables
    main = this;
    // main is already set above, so SyncClient and Database receive the live instance; res is set
    // next, before getGoogleAccounts reads it.
    sync = new SyncClient(main);
    db = new Database(main);
    res = getResources();
    telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    
    // read application preferences
    getSettings();
    
    // initialize editable strings
    googleAccounts = getGoogleAccounts();
    // Fills the fixed-size label arrays declared above from string resources, slot by slot.
    title = res.getString(R.string.app_name) + ": ";
    exportDirs[0] = res.getString(R.string.exportDirs0);
    exportDirs[1] = res.getString(R.string.exportDirs1);
    strPriority[0] = res.getString(R.string.priority0);
    strPriority[1] = res.getString(R.string.priority1);
    strPriority[2] = res.getString(R.string.priority2);
    strPriority[3] = res.getString(R.string.priority3);
    strPriority[4] = res.getString(R.string.priority4);
    strPriority[5] = res.getString(R.string.priority5);
    strSort[0] = res.getString(R.string.sort0);
    strSort[1] = res.getString(R.string.sort1);
    strSort[2] = res.getString(R.string.sort2);
    strSort[3] = res.getString(R.string.sort3);
    strRepUnit[0] = res.getString(R.string.repUnit0);
    strRepUnit[1] = res.getString(R.string.repUnit1);
    strRepUnit[2] = res.getString(R.string.repUnit2);
    strRepUnit[3] = res.getString(R.string.repUnit3);
    strRepUnit[4] = res.getString(R.string.repUnit4);
    strPeriodicity[0] = res.getString(R.string.period0);
    strPeriodicity[1] = res.getString(R.string.period1);
    strPeriodicity[2] = res.getString(R.string.period2);
    strPeriodicity[3] = res.getString(R.string.period3);
    strPeriodicity[4] = res.getString(R.string.period4);
    strSyncType[0] = res.getString(R.string.syncType0);
    strSyncType[1] = res.getString(R.string.syncType1);
    strSyncService.add(res.getString(R.string.syncService0));
    strSyncService.add(res.getString(R.string.syncService1));

    // if no class exists yet, the initial classes are inserted
    if (db.getCountClasses(false) == 0){
      // initClasses is one resource string with names separated by colons, each inserted as a
      // class; recentClass ends up as the last name in the list.
      String[] classes = res.getString(R.string.initClasses).split(":");
      for (String sClass : classes){
        recentClass = sClass;
        db.insertClass(new DatClass(sClass));
      }
    }
    if (sync.isAvailable()){
    }
    
    // API level 3 or below (Android 1.5)
    sdkVersion15 = Integer.parseInt(Build.VERSION.SDK) <= 3;

    SyncService.syncAll(null, false);
  }
  
  @Override
  public void onTerminate() {
    // Writes the current statics back so the next getSettings can restore them.
    setSettings();
  }

  public void getSettings(){
    // restores all persistent settings
    SharedPreferences settings = getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
    // Unlike the other keys, licenseAgreed falls back to false rather than to the field's current
    // value; every other default is whatever the field already holds, so missing keys leave the
    // declared initial values in place.
    licenseAgreed = settings.getBoolean("licenseAgreed", false);
    ownerName = settings.getString("ownerName", ownerName);
    ownerLocation = settings.getString("ownerLocation", ownerLocation);
    ownerCountry = settings.getString("ownerCountry", ownerCountry);
    licenseKey = settings.getLong("licenseKey", licenseKey);
    updateVersion = settings.getInt("updateVersion", updateVersion);
    recentClass = settings.getString("recentClass", recentClass);
    recentCategory = settings.getString("recentCategory", recentCategory);
    recentTime = settings.getInt("recentTime", recentTime);
    shortView = settings.getBoolean("shortView", shortView);
    // The filter state lives in DatFilter's statics but is stored in the same preference file
    // under these keys.
    DatFilter.class1 = settings.getString("class1", DatFilter.class1);
    DatFilter.category = settings.getString("category", DatFilter.category);
    DatFilter.task = settings.getString("task", DatFilter.task);
    DatFilter.priority = settings.getInt("priority", DatFilter.priority);
    DatFilter.sort = settings.getInt("sort", DatFilter.sort);
    DatFilter.dueFrom = settings.getInt("dueFrom", DatFilter.dueFrom);
    DatFilter.dueTo = settings.getInt("dueTo", DatFilter.dueTo);
    DatFilter.startFrom = settings.getInt("startFrom", DatFilter.startFrom);
    DatFilter.startTo = settings.getInt("startTo", DatFilter.startTo);
    DatFilter.endFrom = settings.getInt("endFrom", DatFilter.endFrom);
    DatFilter.endTo = settings.getInt("endTo", DatFilter.endTo);
    exportDir = settings.getString("exportDir", exportDir);
  }

  public void setSettings(){
    // saves all persistent settings
    SharedPreferences settings = getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
    // Writes exactly the keys getSettings reads, with the same names and types; a key added to
    // only one of the two methods is either never restored or never saved.
    SharedPreferences.Editor editor = settings.edit();
    editor.putBoolean("licenseAgreed", licenseAgreed);
    editor.putString("ownerName", ownerName);
    editor.putString("ownerLocation", ownerLocation);
    editor.putString("ownerCountry", ownerCountry);
    editor.putLong("licenseKey", licenseKey);
    editor.putInt("updateVersion", updateVersion);
    editor.putString("recentClass", recentClass);
    editor.putString("recentCategory", recentCategory);
    editor.putInt("recentTime", recentTime);
    editor.putBoolean("shortView", shortView);
    editor.putString("class1", DatFilter.class1);
    editor.putString("category", DatFilter.category);
    editor.putString("task", DatFilter.task);
    editor.putInt("priority", DatFilter.priority);
    editor.putInt("sort", DatFilter.sort);
    editor.putInt("dueFrom", DatFilter.dueFrom);
    editor.putInt("dueTo", DatFilter.dueTo);
    editor.putInt("startFrom", DatFilter.startFrom);
    editor.putInt("startTo", DatFilter.startTo);
    editor.putInt("endFrom", DatFilter.endFrom);
    editor.putInt("endTo", DatFilter.endTo);
    editor.putString("exportDir", exportDir);
    // commit writes synchronously and returns whether it succeeded; that result is not checked
    // here.
    editor.commit();
  }
}
