/*
 * Fills the home-screen widget with the first task returned for upcoming due dates: its date, an
 * optional time, a colour picked from the due date, and the task text with its category in front.
 * The system's onUpdate and the app's own ACTION_UPDATE broadcast, sent by update, both end in
 * updateViews. That method rebuilds the whole RemoteViews from the layout each time and pushes it
 * through the provider's ComponentName to every placed instance. A tap on the widget opens ActMain
 * with ACTION_PICK.
 */
package com.zalsara.todo;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Vector;

/**
 * Widget class manages update method and current due tasks to display for the widget.
 */
public class Widget extends AppWidgetProvider {
    
    /**
     * App-specific action that update broadcasts; onReceive matches it exactly, so any other
     * action gets only the base class handling.
     */
    public static final String ACTION_UPDATE = "com.zalsara.todo.Widget.ACTION_UPDATE";

    /**
     * Set and logged only in onUpdate; updateViews reaches the instances through the
     * ComponentName, not through these ids.
     */
    private static int count;

    /**
     * receive update broadcast
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass dispatches the standard widget broadcasts to onUpdate, so dropping this
        // call would stop system-driven refreshes.
        super.onReceive(context, intent);

        final String action = intent.getAction();
    
        Log.d("gbaTodoA", "Widget.onReceive " + action);
    
        if (action != null && action.equals(ACTION_UPDATE)) {
            updateViews(context);
        }
    }
    
    /**
     * receive update by the widget mechanism
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    
        count = appWidgetIds.length;
        Log.d("gbaTodoA", "Widget.onUpdate " + count);
    
        updateViews(context);
    }

    /**
     * update the widget screen. Read data and format it.
     */
    public void updateViews(Context context) {
        Log.d("gbaTodoA", "Widget.updateViews");
    
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.widget);
    
        // read the task to display
        Vector<DatTask> tasks = Main.db.getTasksDate(1);
        // With no task, the date and time fields show the two halves of the no-task text and the
        // message is cleared.
        if (tasks.size() == 0) {
            views.setTextViewText(R.id.date, Main.res.getString(R.string.noTask1));
            views.setTextViewText(R.id.time, Main.res.getString(R.string.noTask2));
            views.setTextViewText(R.id.message, "");
        } else {
            DatTask task = tasks.elementAt(0);
    
            // format date and time
            views.setTextViewText(R.id.date, Format.formatDate(task.dueDate));
            // For a dueTime of 0 or less the time view keeps its layout text, since the views are
            // rebuilt from the layout on every call.
            if (task.dueTime > 0) {
                views.setTextViewText(R.id.time, Format.formatTime(task.dueTime));
            }
    
            // calculate color
            int idColor = 0;
            // The colour index is 3 if the due date is on or before dates[5], else 2 if on or
            // before dates[4], else 1 if on or before dates[3], else 0; for example a date after
            // dates[5] but not after dates[4] gives Main.colorWidget[2].
            int dates[] = Format.getPriorityDates();
            if (task.dueDate <= dates[5]) {
                idColor = 3;
            } else if (task.dueDate <= dates[4]) {
                idColor = 2;
            } else if (task.dueDate <= dates[3]) {
                idColor = 1;
            }
    
            views.setTextColor(R.id.date, Main.colorWidget[idColor]);
            views.setTextColor(R.id.time, Main.colorWidget[idColor]);
    
            // format and set the sub title
            String sub = task.task;
            // The category is shown as "category: task" only when it is non-empty; a null category
            // would throw here.
            if (task.category.length() > 0) {
                sub = task.category + ": " + sub;
            }
    
            views.setTextViewText(R.id.message, sub);
        }
    
        // build the pending intent with the Main activity class
        Intent intent = new Intent(context, ActMain.class);
        intent.setAction(Intent.ACTION_PICK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                intent, 0);
        views.setOnClickPendingIntent(R.id.widget, pendingIntent);
    
        // Tell the manager to update the widget
        AppWidgetManager.getInstance(context)
        .updateAppWidget(new ComponentName(context,
                Widget.class), views);
    }

    /**
     * trigger an update
     */
    public static void update(Context context) {
        // The intent names this class explicitly, so only this provider receives the broadcast and
        // onReceive calls updateViews.
        Intent intent = new Intent(context, Widget.class);
        intent.setAction(Widget.ACTION_UPDATE);
        context.sendBroadcast(intent);
    }
}
