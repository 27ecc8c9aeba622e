package com.zalsara.todo;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.util.Vector;

/**
 * SyncService runs a thread which synchronizes classes and tasks with
 * google calendar.
 */
public class SyncService extends Service implements Runnable {

    private static DatClass datClass = null;

    private static ProgressDialog dlgProgress ;

    /**
     * Pending jobs shared by onStart and the worker thread. Vector synchronizes each add and
     * remove, and run processes the jobs first in, first out.
     */
    private static Vector<SyncObject> jobs = new Vector<SyncObject>();

    /**
     * Zero means no worker thread is running. onStart sets it before starting a thread, and run
     * resets it to zero once the queue is empty.
     */
    private static long startTime = 0;

    /**
     * Minutes until the earliest synchronizable class is due, as computed by syncAll. run uses it
     * to schedule the next SyncAll alarm; zero schedules nothing.
     */
    private static int nextMinutes = 0;

    public String title = "";

    public String id = "";

    /**
     * called at service creating
     */
    @Override
    public void onCreate() {
        super.onCreate();

        Log.d("gbaTodoA", "onCreate");
    }

    /**
     * called at service binding
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Called at service starting.
     * Either synchronizes all classes, or queues a single synchronization job
     * and starts the synchronization thread if it is not running.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        Log.d("gbaTodoA", "onStart");

        // A restart of the sticky service brings no intent: no job is queued, and the thread
        // stops the service when it finds none.
        if (intent == null) intent = new Intent();
        String action = intent.getAction();

        //synchronize all classes and tasks
        if (action != null && action.equals(Main.ACTION_SYNC_ALL)) {
            // syncAll only queues work through further service starts, which come back through
            // onStart and launch the thread there.
            syncAll(null, false);
        } else {
            SyncObject syncObject = (SyncObject) intent
                    .getSerializableExtra("syncObject");
            Log.d("gbaTodoA", "syncObject " + syncObject);

            //add current synchronization object to synchronization list
            if (syncObject != null) {
                jobs.add(syncObject);
            }

            // launch the synchronization process if not already launched.
            if (startTime == 0) {
                // This is set before the thread starts, so a start arriving in the meantime only
                // enqueues its job, and the running loop picks it up.
                startTime = System.currentTimeMillis();
                Thread thread = new Thread(this);
                thread.start();
            }
        }
    }

    // --------------------------------------------------------------------
    // static methods called from other Activities

    /**
     * New synchronization is launched at once
     */
    public static void syncClass(final Activity activity, final DatClass datClass) {
        // Classes without a synchronization service are ignored, so no progress dialog is shown
        // for them.
        if (datClass.syncService == Main.SYNC_SERVICE_NONE) {
            return;
        }

        Log.d("gbaTodoA", "syncClass " + datClass.class1);

        showProgress(activity);
        
        Intent intent = new Intent(Intent.ACTION_RUN);
        // A SyncObject holding only the class, with no tasks, makes run read all events of that
        // class.
        intent.putExtra("syncObject", new SyncObject(datClass));
        intent.setClassName(Main.main.getBaseContext(), "com.zalsara.todo.SyncService");
        Main.main.startService(intent);
    }

    /**
     * Launch synchronization of all classes
     * Next synchronization is calculated in minutes
     * Depending of the operation on each task to be synchronized (insert, edit, delete),
     * start a synchronization task with the right parameters.
     */
    public static void syncAll(final Activity activity, boolean force) {
        
        long nowTime = System.currentTimeMillis();
        Log.d("gbaTodoA", "syncAll " + Format.formatTimeUTC(nowTime)
                + " force=" + force);

        // Reset so that the minimum below is taken only over the classes seen in this pass.
        nextMinutes = 0;

        // for each class 
        for (DatClass datClass : Main.db.getClasses()) {

            // synchronization is only done for a synchronizable class
            if (datClass.syncService == Main.SYNC_SERVICE_NONE) {
                continue;
            }

            // minutes since the last synchronization of this class
            int diff = 0;
            if (!force) {
                // Whole minutes since the class was last synchronized. For example, a syncTime
                // 150000 ms ago gives 2.
                diff = (int) ((nowTime - datClass.syncTime) / 60000);
                Log.d("gbaTodoA", "diff=" + diff);
            }

            // if necessary, launch the synchronization of tasks of this class
            if (force || diff >= Main.minutesPeriod[datClass.syncPeriodicity]) {
                
                syncClass(activity, datClass);
                
                // class is synchronized now
                diff = 0;
            }
            
            // minutes until the next synchronization of this class
            diff = Main.minutesPeriod[datClass.syncPeriodicity] - diff;

            // set the next synchronization time
            if (nextMinutes == 0 || (diff < nextMinutes && diff > 0)) {
                // While still zero, any result is taken; after that, only a smaller positive value
                // replaces it. For example, classes due in 60 and 15 minutes leave 15.
                nextMinutes = diff;
            }

            // for each task which as to be synchronized
            for (DatTask task : Main.db.getTasksSync(datClass)) {
                Log.d("gbaTodoA", "class=" + datClass.class1 + " task="
                        + task.task + " modifTime=" + task.modifTime
                        + " syncTime=" + task.syncTime);

                Intent intent;

                // depending of the operation, set intent action and parameters
                // then launch the synchronization task
                if (task.priority < 0) {
                    // A negative priority marks a logically deleted task (see deleteTask), so the
                    // remote event is deleted.
                    intent = new Intent(Intent.ACTION_DELETE);
                    intent.putExtra("syncObject", new SyncObject(
                            datClass, task, null));
                } else if (task.syncTime == 0) {
                    // A task that was never synchronized (syncTime 0) is inserted remotely.
                    intent = new Intent(Intent.ACTION_INSERT);
                    intent.putExtra("syncObject", new SyncObject(
                            datClass, null, task));
                } else {
                    // Otherwise the task is passed as both the old and the new version, to update
                    // the existing event.
                    intent = new Intent(Intent.ACTION_EDIT);
                    intent.putExtra("syncObject", new SyncObject(
                            datClass, task, task));
                }

                intent.setClassName(Main.main.getBaseContext(),
                        "com.zalsara.todo.SyncService");
                Main.main.startService(intent);
            }
        }
    }

    /**
     * insert task in local database
     * call synchronization for insert if necessary
     */
    public static int insertTask(Activity activity, DatTask task) {
        DatClass datClass = getClass(task.class1);
        int rc = Main.db.insertTask(task, datClass.syncService == Main.SYNC_SERVICE_NONE);

        // if service synchronization and outgoing synchronization, launch synchronization task
        if (datClass.syncService != Main.SYNC_SERVICE_NONE && datClass.syncType == Main.SYNC_TYPE_WRITE) {
            // Only a class with a service and the write sync type pushes the insert immediately.
            showProgress(activity);

            Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.putExtra("syncObject", new SyncObject(datClass,
                    null, task));
            intent.setClassName(Main.main.getBaseContext(), "com.zalsara.todo.SyncService");
            Main.main.startService(intent);
        }

        return rc;
    }

    /**
     * update task in local database
     * call synchronization for edit if necessary
     */
    public static int updateTask(Activity activity, DatTask oldTask, DatTask newTask) {
        DatClass datClass = getClass(oldTask.class1);
        int rc = Main.db.updateTask(oldTask, newTask, datClass.syncService == Main.SYNC_SERVICE_NONE);

         // if service synchronization and outgoing synchronization, launch synchronization task
        if (datClass.syncService != Main.SYNC_SERVICE_NONE && datClass.syncType == Main.SYNC_TYPE_WRITE) {
            showProgress(activity);

            Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.putExtra("syncObject", new SyncObject(datClass,
                    oldTask, newTask));
            intent.setClassName(Main.main.getBaseContext(), "com.zalsara.todo.SyncService");
            Main.main.startService(intent);
        }

        return rc;
    }

    /**
     * delete task in local database
     * call synchronization for delete if necessary
     */
    public static int deleteTask(Activity activity, DatTask task) {
        DatClass datClass = getClass(task.class1);
        int rc;

        // if service synchronization
        if (datClass != null && datClass.syncService != Main.SYNC_SERVICE_NONE
                && datClass.syncType == Main.SYNC_TYPE_WRITE) {
            // launch synchronization task
            showProgress(activity);
            Intent intent = new Intent(Intent.ACTION_DELETE);
            intent.putExtra("syncObject", new SyncObject(datClass,
                    task, null));
            intent.setClassName(Main.main.getBaseContext(), "com.zalsara.todo.SyncService");
            Main.main.startService(intent);

            // logical deletion  
            task.priority = -1;
            // The task is kept locally with priority -1. run removes it once the remote delete
            // succeeds, and syncAll sends another delete for it later.
            task.modifTime = System.currentTimeMillis();
            rc = Main.db.updateTask(task, task, false);
        
        // not support service synchronization
        // delete task in local database
        } else {
            // Without a service, the task is removed locally at once.
            rc = Main.db.deleteTask(task);
        }

        return rc;
    }

    public static DatClass getClass(String className) {
        // Caches the last class looked up. A different name replaces the cache, so alternating
        // names query the database each time.
        if (datClass == null || !datClass.class1.equals(className)) {
            datClass = Main.db.getClass(className);
        }
        return datClass;
    }

    // --------------------------------------------------------------------
    // thread call back
    
    /**
     * start synchronization for all elements of the synchronization list (jobs)
     * get count of modifications to trigger a notification if necessary
     * schedule the next synchronization of all classes
     */
    public void run() {
        Log.d("gbaTodoA", "run");

        int count = 0;
        while (jobs.size() > 0) {
            SyncObject job = jobs.get(0);
            jobs.remove(0);

            // only google calendar synchronization is handled
            if (job.datClass != null && job.datClass.syncService == Main.SYNC_SERVICE_CALENDAR) {
                
                // The job's shape selects the operation: no tasks reads the class, old only
                // deletes, new only inserts, and both updates.
                if (job.newTask == null) {
                    // read the events of the whole class
                    if (job.oldTask == null) {
                        int countClass = WebGoogleCalendar.readEvents(job.datClass, true);
                        // A negative count counts as a failure. The class syncTime stays
                        // unchanged, so syncAll retries once the period elapses again.
                        if (countClass >= 0) {
                            count += countClass;
                            Main.db.updateSync(0, job.datClass.rowid, System.currentTimeMillis());
                        }
                    } else {
                        
                        // delete task on internet
                        int rc = WebGoogleCalendar.deleteEvent(job.datClass, job.oldTask);
                        
                        // if success, delete from local database
                        // else task remains on device till next synchronization
                        if (rc == 0) {
                            // The local delete happens only after the remote delete returns 0.
                            Main.db.deleteTask(job.oldTask);                
                        }
                    }
                
                // perform task add on internet (newTask is defined, not oldTask)
                } else {
                    if (job.oldTask == null) {
                        WebGoogleCalendar.insertEvent(job.datClass, job.newTask);
                    } else {
                        // perform task update on internet
                        WebGoogleCalendar.updateEvent(job.datClass, job.oldTask, job.newTask);
                    }
                }
            }
        }

        // The dialog is dismissed through the handler created with the service, not directly from
        // this worker thread.
        handler.sendEmptyMessage(0);

        // notify about received changes
        if (count > 0) {
            Intent intent = new Intent(Main.ACTION_SYNC_NOTIFY);
            intent.putExtra("count", count);
            sendBroadcast(intent);
        }

        // end synchronization
        startTime = 0;

        // next synchronization after nextMinutes
        if (nextMinutes > 0) {
            // FLAG_CANCEL_CURRENT replaces any pending SyncAll alarm, so only one next run stays
            // scheduled.
            Intent intent = new Intent(Main.ACTION_SYNC_ALL);
            intent.setClassName(Main.main.getBaseContext(), "com.zalsara.todo.SyncService");
            PendingIntent pendingIntent = PendingIntent.getService(this, 0,
                    intent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
            // For example, nextMinutes 15 sets the alarm 900000 ms from now. RTC does not wake the
            // device.
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis()
                    + nextMinutes * 60 * 1000, pendingIntent);
            Log.d("gbaTodoA", "alarm minutes=" + nextMinutes);
        }

        stopSelf();
    }

    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            try {
                if (dlgProgress != null) {
                    dlgProgress.dismiss();
                    dlgProgress = null;
                }
            } catch (Throwable t) {
                // Clears the reference even when dismiss fails, so a later showProgress can open a
                // new dialog.
                dlgProgress = null;
            }
        }

    };

    /**
     * show dialog progress at synchronization start
     * this dialog is closed at the end of synchronization
     */
    public static void showProgress(final Activity activity) {

        // out of main activity, do nothing
        try {
            // Only one dialog is shown at a time. Without an activity, as in alarm-triggered
            // syncAll runs, none is shown.
            if (dlgProgress == null && activity != null) {
                
                dlgProgress = ProgressDialog.show(activity, "", Main.res
                        .getString(R.string.syncWait), true, false);
            }
        } catch (Throwable e) {
            dlgProgress = null;
        }
    }
    
}
