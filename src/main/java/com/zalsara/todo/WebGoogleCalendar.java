package com.zalsara.todo;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.net.URL;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads and writes the events of a Google calendar through the calendar data API (Atom feeds),
 * signed in with ClientLogin or with a device account.
 */
public class WebGoogleCalendar {

    private static final String URL_FEEDS = "https://www.google.com/calendar/feeds/";

    /**
     * Token of the last checkAccount, sent with every calendar request that follows.
     */
    private static String authToken = null;

    /**
     * Signs in with the password when one is given, else through the device account. Returns true
     * when a token was received.
     */
    public static boolean checkAccount(Activity activity, String account, String password) {
        Log.d("gbaTodoA", "GoogleCalendar.checkAccount " + account);

        if (password != null && password.length() > 0) {
            authToken = WebGoogleLogin.getAuthToken(account, password, "cl");
        } else {
            authToken = WebGoogleAccount.getAuthToken(activity, account, "cl");
        }
        return authToken != null;
    }

    /**
     * Returns the calendars of the signed-in account, or null on failure. A calendar whose access
     * level only reads is marked readOnly.
     */
    public static Vector<SyncObject> getCalendars() {
        Vector<String[]> entries = request("GET", URL_FEEDS + "default/allcalendars/full", null);
        if (entries == null) {
            return null;
        }

        Vector<SyncObject> calendars = new Vector<SyncObject>();
        for (String[] entry : entries) {
            SyncObject calendar = new SyncObject(entry[1]);
            calendar.id = entry[0];
            calendar.readOnly = "read".equals(entry[3]) || "freebusy".equals(entry[3]);
            calendars.add(calendar);
        }
        return calendars;
    }

    /**
     * Brings the events of the class's calendar from a week ago on into its tasks. With
     * deleteMissing, tasks whose events are gone are deleted. Returns the number of tasks inserted,
     * changed or deleted, or -1 when sign-in or the request fails.
     */
    public static int readEvents(DatClass datClass, boolean deleteMissing) {
        Log.d("gbaTodoA", "GoogleCalendar.readEvents " + datClass.class1);

        int fromDate = Format.getDateNow(-7);
        Vector<String[]> entries = null;
        if (checkAccount(null, datClass.syncAccount, datClass.syncPassword)) {
            entries = request("GET", URL_FEEDS + datClass.syncListId + "/private/full?start-min="
                    + Format.formatDateUTC(fromDate), null);
        }
        if (entries == null) {
            return -1;
        }

        long syncTime = System.currentTimeMillis();
        int count = 0;
        for (String[] entry : entries) {
            DatTask task = new DatTask();
            task.class1 = datClass.class1;
            task.priority = datClass.syncPriority;
            task.task = entry[1];
            task.notes = entry[2];
            long start = Format.parseTimeUTC(entry[4]);
            task.dueDate = Format.getDate(start);
            task.dueTime = Format.getTime(start);
            task.duration = Format.getDiffMinutes(start, Format.parseTimeUTC(entry[5]));
            task.syncId = entry[0];
            task.syncTime = syncTime;
            task.modifTime = syncTime;

            DatTask oldTask = Main.db.getTask(task.syncId, task);
            if (oldTask == null) {
                Main.db.insertTask(task, false);
                count++;
            } else {
                // The task keeps its own priority, category and other fields; an unchanged event
                // only renews the sync time, which keeps the task from the deletion below.
                if (!task.task.equals(oldTask.task) || !task.notes.equals(oldTask.notes)
                        || task.dueDate != oldTask.dueDate || task.dueTime != oldTask.dueTime
                        || task.duration != oldTask.duration) {
                    count++;
                }
                oldTask.task = task.task;
                oldTask.notes = task.notes;
                oldTask.dueDate = task.dueDate;
                oldTask.dueTime = task.dueTime;
                oldTask.duration = task.duration;
                oldTask.syncId = task.syncId;
                oldTask.syncTime = syncTime;
                oldTask.modifTime = syncTime;
                Main.db.updateTask(oldTask, oldTask, false);
            }
        }

        if (deleteMissing) {
            count += Main.db.deleteTasks(datClass.class1, fromDate, syncTime);
        }
        return count;
    }

    /**
     * Creates the event of the task and stores its id and the sync time in the task's row.
     * Returns 0, or -1 on failure.
     */
    public static int insertEvent(DatClass datClass, DatTask task) {
        Log.d("gbaTodoA", "GoogleCalendar.insertEvent " + task.task);

        Vector<String[]> entries = null;
        if (checkAccount(null, datClass.syncAccount, datClass.syncPassword)) {
            entries = request("POST", URL_FEEDS + datClass.syncListId + "/private/full",
                    getEntry(task));
        }
        if (entries == null || entries.size() == 0) {
            return -1;
        }
        task.syncId = entries.get(0)[0];
        return setSynced(task, null);
    }

    /**
     * Changes the event of the old task to the new one, or creates it when the old task has none.
     * Returns 0, or -1 on failure.
     */
    public static int updateEvent(DatClass datClass, DatTask oldTask, DatTask newTask) {
        if (oldTask.syncId == null) {
            return insertEvent(datClass, newTask);
        }
        Log.d("gbaTodoA", "GoogleCalendar.updateEvent " + oldTask.syncId);

        if (!checkAccount(null, datClass.syncAccount, datClass.syncPassword)
                || request("PUT", URL_FEEDS + datClass.syncListId + "/private/full/"
                        + oldTask.syncId, getEntry(newTask)) == null) {
            return -1;
        }
        newTask.syncId = oldTask.syncId;
        return setSynced(newTask, oldTask.syncId);
    }

    /**
     * Deletes the event of the task. Returns 0 on success or when the task has no event, -1
     * otherwise.
     */
    public static int deleteEvent(DatClass datClass, DatTask task) {
        if (task.syncId == null) {
            return 0;
        }
        Log.d("gbaTodoA", "GoogleCalendar.deleteEvent " + task.syncId);

        if (!checkAccount(null, datClass.syncAccount, datClass.syncPassword)
                || request("DELETE", URL_FEEDS + datClass.syncListId + "/private/full/"
                        + task.syncId, null) == null) {
            return -1;
        }
        return 0;
    }

    /**
     * Stores the task's event id and the current time as sync time in its row, found by syncId or
     * else by its class, category, title and due date, as the task handed over may lack the rowid.
     */
    private static int setSynced(DatTask task, String syncId) {
        DatTask row = Main.db.getTask(syncId, task);
        if (row == null) {
            return -1;
        }
        row.syncId = task.syncId;
        row.syncTime = System.currentTimeMillis();
        return (Main.db.updateTask(row, row, false) == 0) ? 0 : -1;
    }

    /**
     * An event entry for the task. A task without due time becomes an all-day event.
     */
    private static String getEntry(DatTask task) {
        String start, end;
        if (task.dueTime == 0) {
            start = Format.formatDateUTC(task.dueDate);
            end = Format.formatDateUTC(Format.getNextDate(task.dueDate, 1, 1));
        } else {
            start = Format.formatTimeUTC(task.dueDate, task.dueTime);
            end = Format.formatTimeUTC(Format.getTimeMillis(task.dueDate, task.dueTime)
                    + task.duration * 60000L);
        }
        return "<entry xmlns='http://www.w3.org/2005/Atom' xmlns:gd='http://schemas.google.com/g/2005'>"
                + "<category scheme='http://schemas.google.com/g/2005#kind' term='http://schemas.google.com/g/2005#event'/>"
                + "<title type='text'>" + TextUtils.htmlEncode(task.task) + "</title>"
                + "<content type='text'>" + TextUtils.htmlEncode(task.notes) + "</content>"
                + "<gd:when startTime='" + start + "' endTime='" + end + "'/></entry>";
    }

    /**
     * Sends a request with the token and the entry, if any. Returns the entries of the answer, each
     * as id, title, content, access level, start time and end time ("" when absent), or null when
     * the request fails.
     */
    private static Vector<String[]> request(String method, String url, String entry) {
        Log.d("gbaTodoA", method + " " + url);

        Vector<String[]> entries = new Vector<String[]>();
        try {
            HttpsURLConnection con = (HttpsURLConnection) new URL(url).openConnection();
            con.setRequestMethod(method);
            con.setRequestProperty("Authorization", "GoogleLogin auth=" + authToken);
            con.setUseCaches(false);
            if (entry != null) {
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/atom+xml");
                Writer writer = new OutputStreamWriter(con.getOutputStream(), "UTF-8");
                writer.write(entry);
                writer.close();
            }

            int responseCode = con.getResponseCode();
            if (responseCode / 100 != 2) {
                Log.d("gbaTodoA", "response " + responseCode);
                // a rejected token is dropped, so that the device account issues a new one
                if (responseCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                    WebGoogleAccount.invalidateToken(authToken);
                }
                return null;
            }

            InputStream in = con.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            if (out.size() == 0) {
                return entries;
            }

            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(new StringReader(out.toString("UTF-8")));
            String[] values = null;
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                // the feed's own id and title come before its entries and are skipped
                if (name.equals("entry")) {
                    values = new String[] {"", "", "", "", "", ""};
                    entries.add(values);
                } else if (values == null) {
                    continue;
                } else if (name.equals("id")) {
                    values[0] = parser.nextText();
                } else if (name.equals("title")) {
                    values[1] = parser.nextText();
                } else if (name.equals("content")) {
                    values[2] = parser.nextText();
                } else if (name.equals("accesslevel")) {
                    values[3] = parser.getAttributeValue(null, "value");
                } else if (name.equals("when")) {
                    values[4] = parser.getAttributeValue(null, "startTime");
                    values[5] = parser.getAttributeValue(null, "endTime");
                }
            }
        } catch (Throwable t) {
            Log.e("gbaTodoA", t.toString());
            t.printStackTrace();
            return null;
        }
        return entries;
    }
}
