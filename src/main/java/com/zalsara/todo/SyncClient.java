/*
 * Records local SQLite writes so they can be sent to an external sync service, and replays
 * operations that service sends back. Callers use beginTransaction, then insertOrThrow, update,
 * delete or execSQL, then setTransactionSuccessful and endTransaction. While active is set, each
 * write goes to Database.db and is also appended as a tagged record to an object stream.
 * setTransactionSuccessful wraps that stream in mainData, and sendData delivers it through a
 * startService intent, gzipped above MIN_ZIP_SIZE. Incoming intents reach onStartCommand, which
 * inflates the records and replays them in one database transaction, or else notifies Main.sync;
 * register must succeed with queue type 0 before any method reading mainData is called.
 */
package com.zalsara.todo;

import android.app.ProgressDialog;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class SyncClient extends Service implements Runnable {
	
	/**
	 * Set by isAvailable from whether the sync service resolves; register returns false while it
	 * is false.
	 */
	public boolean available = false;
	/**
	 * Gates recording in every write method; activeOld keeps its value while setEnabled(false) has
	 * recording suspended.
	 */
	private boolean active = false;
	private boolean activeOld = false;
	private Context context;
	/**
	 * Created fresh by each beginTransaction when active, so the write methods need that call
	 * first or outStream is null or stale.
	 */
	private ByteArrayOutputStream byteStream;
	private ObjectOutputStream outStream;
	public static final String SYNC_PACKAGE = "com.zalsara.sync";
	public static final String SYNC_CLASS = "com.zalsara.sync.SyncService";
	/**
	 * Built only by register with queue type 0; sendData, sendFile, getFile and synchronize all
	 * read its queueName.
	 */
	private SyncData mainData;
	private static final int MIN_ZIP_SIZE = 100;
	/**
	 * The only class names resolveClass accepts while replaying; "[B" is the JVM name for byte[].
	 */
	private static final String[] VALUE_CLASSES = {
		"java.lang.String", "java.lang.Number", "java.lang.Integer", "java.lang.Long",
		"java.lang.Short", "java.lang.Byte", "java.lang.Boolean", "java.lang.Double",
		"java.lang.Float", "java.lang.Character", "[B"
	};
	private ProgressDialog dlgProgress;
	/**
	 * True while getFile or synchronize is blocked in wait on this instance.
	 */
	public Boolean waitCall = false;

	/**
	 * Static, so all instances draw from one counter seeded from the clock in getRowid.
	 */
	private static long rowidNew = 0;
	
	public SyncClient() {
		
	}
	public SyncClient(Context context) {
		this.context = context;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
    public void onStart(Intent intent, int startId) {
    	onStartCommand(intent, 0, startId);
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// do simple processing of intent, communication with 
		// worker thread not required
		SyncData result = new SyncData();
    	// A missing extra gives '?', which matches neither data type and takes the notify branch.
    	result.type = intent.getCharExtra("syncType", '?');
		result.queueName = intent.getStringExtra("queueName");
	    result.dataBytes = intent.getByteArrayExtra("syncData");
		// 'D' is an uncompressed record stream and 'd' the gzipped form produced by sendData for
		// payloads above 100 bytes.
		if (result.type == SyncData.TYPE_DATA || result.type == SyncData.TYPE_DATA_ZIP) {
			// replay the received database operations in one transaction
			try {
				Database.db.beginTransaction();
				InputStream dataStream = new ByteArrayInputStream(result.dataBytes);
				if (result.type == SyncData.TYPE_DATA_ZIP) {
					// inflated first: a GZIPInputStream tells too few bytes available for the loop below
					InputStream zipStream = new GZIPInputStream(dataStream);
					ByteArrayOutputStream plain = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					// Copies until read returns -1 at end of stream.
					for (int n; (n = zipStream.read(buffer)) > 0; )
						plain.write(buffer, 0, n);
					dataStream = new ByteArrayInputStream(plain.toByteArray());
				}
			    // Deserialization refuses any class whose name is not in VALUE_CLASSES by throwing
			    // InvalidClassException, which ends the replay.
			    ObjectInputStream in = new ObjectInputStream(dataStream) {
			    	@Override
			    	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			    		if (!isValueClass(desc.getName()))
			    			throw new InvalidClassException(desc.getName(), "unexpected class in sync data");
			    		return super.resolveClass(desc);
			    	}
			    };
			    int count = 0;
				// Each pass reads one record: a char tag, a name string, then fields depending on
				// the tag, in the order the write methods emit them.
				while (in.available() > 0) {
					long rows = 0;
					char type = in.readChar();
					// The table name for 'D', 'I' and 'U', the whole SQL statement for 'E'.
					String sql = (String) in.readObject();
					// A record whose database call throws is logged and skipped while the loop
					// continues with the next record.
					try {
						switch (type) {
						case 'D':
				    		String where = (String) in.readObject();
				    		String[] args = readArgs(in);
				    		rows = Database.db.delete(sql, where, args);
							break;
						case 'E':
				    		Database.db.execSQL(sql);
							break;
						case 'I':
				    		ContentValues values = readValues(in);
				    		rows = Database.db.insertOrThrow(sql, null, values);
							break;
						case 'U':
				    		values = readValues(in);
				    		where = (String) in.readObject();
				    		args = readArgs(in);
				    		rows = Database.db.update(sql, values, where, args);
							break;
						default:
							Log.e("gbaTodoA", "type unsupported: " + type);
						}
						// Counts records that touched at least one row; 'E' leaves rows at 0, so
						// it never counts.
						if (rows > 0)
							count++;
					} catch (Throwable e) {
						Log.e("gbaTodoA", e.toString());
						e.printStackTrace();
					}
				}	  
				// Reached only when nothing escapes the loop; an escaping exception skips it, and
				// endTransaction then rolls the whole replay back.
				Database.db.setTransactionSuccessful();
				// the task list shows the received changes, as after a calendar sync
				if (count > 0)
					sendBroadcast(new Intent(Main.ACTION_SYNC_NOTIFY).putExtra("count", count));
			} catch (Throwable e) {
				Log.e("gbaTodoA", e.toString());
				e.printStackTrace();
			} finally {
				Database.db.endTransaction();
			}				
		} else {
			// callback functions
			if (Main.sync != null) {
				synchronized (Main.sync) {
					Main.sync.notify();
				}
			}
		}
		// The service is not restarted if the system kills it after this call.
		return START_NOT_STICKY;
	}
	
	private static boolean isValueClass(String name) {
		for (String allowed : VALUE_CLASSES)
			if (allowed.equals(name))
				return true;
		return false;
	}
	
	/**
	 * Reads an int count, then that many key and value objects, mirroring writeValues; a null
	 * value or one of another type is not put.
	 */
	public ContentValues readValues(ObjectInputStream in) throws IOException, ClassNotFoundException {
		ContentValues values = new ContentValues();
		int size = in.readInt();
		while (size-- > 0) {
			String key = (String) in.readObject();
			Object obj = in.readObject();
			if (obj instanceof String)
				values.put(key, (String) obj);
			else if (obj instanceof Integer)
				values.put(key, (Integer) obj);
			else if (obj instanceof Long)
				values.put(key, (Long) obj);
			else if (obj instanceof Short)
				values.put(key, (Short) obj);
			else if (obj instanceof Byte)
				values.put(key, (Byte) obj);
			else if (obj instanceof Boolean)
				values.put(key, (Boolean) obj);
			else if (obj instanceof Double)
				values.put(key, (Double) obj);
			else if (obj instanceof Float)
				values.put(key, (Float) obj);
			else if (obj instanceof byte[])
				values.put(key, (byte[]) obj);
		}
		return values;
	}
	
	/**
	 * Looks up the sync service by explicit class name; when found and not yet active, it calls
	 * Files.getExportFile(".") and registers the main queue "gbaTodo" with type 0 and
	 * Main.dirName.
	 */
	public boolean isAvailable() {
		PackageManager pm = context.getPackageManager();
		Intent intent = new Intent();
		intent.setClassName(SYNC_PACKAGE, SYNC_CLASS);
		List<ResolveInfo> lstServices = pm.queryIntentServices(intent, 0);
		available = lstServices.size() > 0;
		if (available && !active) {
			Files.getExportFile(".");
			register("gbaTodo", 0, Main.dirName);
		}
		return available;
	}
	
	/**
	 * Example: active true, setEnabled(false) stores true in activeOld and clears active;
	 * setEnabled(true) then restores true.
	 */
	public void setEnabled(boolean enabled) {
		if (enabled)
			active = activeOld;
		else {
			activeOld = active;
			active = false;
		}
	}
	
	/**
	 * Clears active first, so a failed start leaves recording off; only queue type 0 creates
	 * mainData and turns recording on.
	 */
	public boolean register(String qName, int qType, String path) {
		if (!available)
			return false;
		active = false;
		Intent intent = new Intent();
        intent.setAction(Intent.ACTION_INSERT);
        intent.putExtra("queueName", qName);
        intent.putExtra("queueType", qType);
        intent.putExtra("filePath", path);
        intent.putExtra("packageName", context.getPackageName());
        intent.putExtra("className", SyncClient.class.getName());
        intent.setClassName(SYNC_PACKAGE, SYNC_CLASS);
		try {
            context.startService(intent);
		} catch (Throwable e) {
			Log.e("gbaTodoA", "startService failed: " + e.toString());
			e.printStackTrace();
			return false;
		}
        if (qType == 0) {
        	mainData = new SyncData();
        	mainData.queueName = qName;
    		active = true;
        }
		return true;
	}
	
	/**
	 * Sends only the package name with ACTION_DELETE and leaves active unchanged.
	 */
	public boolean unregister() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_DELETE);
        intent.putExtra("packageName", context.getPackageName());
        intent.setClassName(SYNC_PACKAGE, SYNC_CLASS);
		try {
            context.startService(intent);
    		return true;
		} catch (Throwable e) {
			Log.e("gbaTodoA", "startService failed: " + e.toString());
			return false;
		}
	}
	
	/**
	 * The database transaction always begins; the record stream is opened only when recording, and
	 * replacing it drops records not yet sent.
	 */
	public void beginTransaction() throws Throwable {
		Database.db.beginTransaction();
    	if (active) {
			try {
		    	byteStream = new ByteArrayOutputStream();
		    	outStream = new ObjectOutputStream(byteStream);
			} catch (IOException e) {
				Log.e("gbaTodoA", e.toString());
				e.printStackTrace();
			}
    	}
	}
	
	/**
	 * Ends only the database transaction; the recorded stream is not touched here.
	 */
	public void endTransaction() {
		Database.db.endTransaction();
    	if (!active)
    		return;
	}
	
	/**
	 * Marks the database transaction successful, then closes and sends the recorded stream, all
	 * before endTransaction commits.
	 */
	public void setTransactionSuccessful() throws Throwable {
		Database.db.setTransactionSuccessful();
    	if (active) {
			try {
		    	outStream.flush();
		    	outStream.close();
		    	mainData.dataBytes = byteStream.toByteArray();
		    	mainData.type = SyncData.TYPE_DATA;
				sendData(mainData);
			} catch (IOException e) {
				Log.e("gbaTodoA", e.toString());
				e.printStackTrace();
			}
    	}
	}
	
	/**
	 * The database call runs first, so when it throws the exception propagates and nothing is
	 * recorded for this write.
	 */
	public long insertOrThrow(String sql, String dummy, ContentValues values) throws Throwable {
		long rowid = Database.db.insertOrThrow(sql, dummy, values);
    	if (active) {
			try {
		    	outStream.writeChar('I');
		    	outStream.writeObject(sql);
		    	writeValues(values);
			} catch (IOException e) {
				Log.e("gbaTodoA", e.toString());
				e.printStackTrace();
			}
    	}
		return rowid;
	}
	
	/**
	 * Records 'U', table, values, where and args, the order onStartCommand reads them back.
	 */
	public int update(String sql, ContentValues values, String where, String[] args) throws Throwable {
		int rows = Database.db.update(sql, values, where, args);
    	if (active) {
			try {
		    	outStream.writeChar('U');
		    	outStream.writeObject(sql);
		    	writeValues(values);
		    	outStream.writeObject(where);
		    	writeArgs(args);
			} catch (IOException e) {
				Log.e("gbaTodoA", e.toString());
				e.printStackTrace();
			}
    	}
		return rows;
	}
	
	/**
	 * Records 'D', table, where and args.
	 */
	public int delete(String sql, String where, String[] args) throws Throwable {
		int rows = Database.db.delete(sql, where, args);
    	if (active) {
			try {
		    	outStream.writeChar('D');
		    	outStream.writeObject(sql);
		    	outStream.writeObject(where);
		    	writeArgs(args);
			} catch (IOException e) {
				Log.e("gbaTodoA", e.toString());
				e.printStackTrace();
			}
    	}
		return rows;
	}
	
	/**
	 * Records 'E' and the statement only.
	 */
	public void execSQL(String sql) throws Throwable {
		Database.db.execSQL(sql);
    	if (active) {
			try {
		    	outStream.writeChar('E');
		    	outStream.writeObject(sql);
			} catch (IOException e) {
				Log.e("gbaTodoA", e.toString());
				e.printStackTrace();
			}
    	}
	}
	
	/**
	 * Example: 100 bytes stay type 'D'; 101 bytes are gzipped and typed 'd'. When compression
	 * throws, the bytes and type are left as they were and sent uncompressed.
	 */
	public boolean sendData(SyncData data) {
		try {
			// ship data in compressed form, if it is large enough
			if (data.type == SyncData.TYPE_DATA && data.dataBytes.length > MIN_ZIP_SIZE) {
				ByteArrayOutputStream outByteStream = new ByteArrayOutputStream();
		    	GZIPOutputStream objectStream = new GZIPOutputStream(outByteStream);
				objectStream.write(data.dataBytes);
				objectStream.finish();
				objectStream.close();
				data.dataBytes = outByteStream.toByteArray();
				data.type = SyncData.TYPE_DATA_ZIP;
			}
		} catch (Throwable e) {
			Log.e("gbaTodoA", e.toString());
			e.printStackTrace();
		}
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		// The queue always comes from mainData, whatever queueName the passed data holds.
		intent.putExtra("queueName", mainData.queueName);
		intent.putExtra("packageName", context.getPackageName());
		intent.putExtra("syncType", data.type);
		intent.putExtra("syncData", data.dataBytes);
        intent.setClassName(SYNC_PACKAGE, SYNC_CLASS);
		try {
			context.startService(intent);
		} catch (Throwable e) {
			Log.e("gbaTodoA", "startService failed: " + e.toString());
			return false;
		} 
		return true;
	}
	
	/**
	 * Sends only the file name and path with the type, no byte payload.
	 */
	public boolean sendFile(String path, String fName, char type) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra("queueName", mainData.queueName);
		intent.putExtra("packageName", context.getPackageName());
		intent.putExtra("syncType", type);
		intent.putExtra("syncFile", fName);
		intent.putExtra("syncPath", path);
        intent.setClassName(SYNC_PACKAGE, SYNC_CLASS);
		try {
			context.startService(intent);
		} catch (Throwable e) {
			Log.e("gbaTodoA", "startService failed: " + e.toString());
			return false;
		} 
		return true;
	}
	
	/**
	 * Blocks the calling thread until something notifies this instance; starting the service while
	 * holding the monitor means a notify cannot be handled before wait releases it.
	 */
	public boolean getFile(String fName, char type) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_CALL);
		intent.putExtra("queueName", mainData.queueName);
		intent.putExtra("packageName", context.getPackageName());
		intent.putExtra("syncType", type);
		intent.putExtra("syncFile", fName);
        intent.setClassName(SYNC_PACKAGE, SYNC_CLASS);
		try {
			synchronized (this) {
				context.startService(intent);
				waitCall = true;
				// An InterruptedException from here is caught below and gives false.
				this.wait();
				waitCall = false;
			}
		} catch (Throwable e) {
			Log.e("gbaTodoA", "startService failed: " + e.toString());
			e.printStackTrace();
			return false;
		} 
		return true;
	}
	
	/**
	 * Writes an int count, then each key and value object, as readValues expects.
	 */
	public void writeValues(ContentValues values) throws IOException {
		Iterator<Map.Entry<String, Object>> iter = values.valueSet().iterator();
		outStream.writeInt(values.size());
		while (iter.hasNext()) {
			Map.Entry<String, Object> obj = iter.next();
			outStream.writeObject(obj.getKey());
			outStream.writeObject(obj.getValue());
		}
	}

	/**
	 * Writes an int count, then each argument string, as readArgs expects.
	 */
	public void writeArgs(String[] args) throws IOException {
		outStream.writeInt(args.length);
		for (String arg : args)
			outStream.writeObject(arg);
	}

	public String[] readArgs(ObjectInputStream in) throws IOException, ClassNotFoundException {
		int size = in.readInt();
		String[] args = new String[size];
		for (int i = 0; i < size; i++)
			args[i] = (String) in.readObject();
		return args;
	}
	
	/**
	 * Example: first call with 0 seeds rowidNew with the current time T and returns T, the next
	 * returns T+1; any positive rowid is returned unchanged.
	 */
	public long getRowid(long rowid) {
		if (rowid <= 0) {
			if (rowidNew == 0)
				rowidNew = System.currentTimeMillis();
			rowid = rowidNew++;
		}
		return rowid;
	}
	
	/**
	 * Runs the blocking synchronize on a new thread while showing an indeterminate, cancelable
	 * progress dialog on the caller's context.
	 */
	public boolean synchronize(Context context) {
		Thread thread = new Thread(this);
		thread.start();
    	dlgProgress = ProgressDialog.show(context, "", Main.res.getString(R.string.syncWait), true, true);
		return true;
	}
	
	/**
	 * Sends ACTION_SYNC for the main queue and waits on this instance, like getFile, until
	 * notified.
	 */
	public boolean synchronize() {
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SYNC);
			intent.putExtra("queueName", mainData.queueName);
			intent.putExtra("packageName", context.getPackageName());
	        intent.setClassName(SYNC_PACKAGE, SYNC_CLASS);
			synchronized (SyncClient.this) {
				context.startService(intent);
				waitCall = true;
				this.wait();
				waitCall = false;
			}
		} catch (Throwable e) {
			Log.e("gbaTodoA", "startService failed: " + e.toString());
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	@Override
	public void run() {
		synchronize();
		handler.sendEmptyMessage(0);
	}

	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {	
        	dlgProgress.dismiss();
        }
	};  
}
