/*
 * Stand-in for the companion sync app com.zalsara.sync, of which the app sees only the
 * service com.zalsara.sync.SyncService that SyncClient starts. It keeps its queues in a folder of
 * its own: a client registered by a package in <package>.client, the data batches of a queue as
 * <queue>/<number>_<syncType>_<sender package>, and the files of a queue in <queue>/files/.
 * Written from SyncClient's side of the exchange.
 */
package com.zalsara.sync;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Properties;

public class SyncService extends Service {

    /** The syncType of a call back: any but the data types D and d, which the client replays. */
    private static final char CALL_BACK = 'C';

    /** Makes the companion app known to the package manager, as installing it on a device would. */
    public static void install(Context context) {
        shadowOf(context.getPackageManager()).addServiceIfNotPresent(
            new ComponentName("com.zalsara.sync", SyncService.class.getName()));
    }

    /** The folder of its own that holds the clients and the queues. */
    public static File folder(Context context) {
        return context.getDir("sync", Context.MODE_PRIVATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            handle(intent);
        } catch (IOException e) {
            Log.e("gbaTodoA", e.toString());
        }
        return START_NOT_STICKY;
    }

    private void handle(Intent in) throws IOException {
        String action = in.getAction();
        File clientFile = new File(folder(this), in.getStringExtra("packageName") + ".client");
        Properties client = new Properties();
        if (clientFile.isFile())
            try (InputStream stream = new FileInputStream(clientFile)) {
                client.load(stream);
            }
        if (Intent.ACTION_INSERT.equals(action)) {
            // a client registering again keeps the count of batches it has had
            for (String key : new String[] {"queueName", "filePath", "packageName", "className"})
                client.setProperty(key, in.getStringExtra(key));
            client.setProperty("queueType", String.valueOf(in.getIntExtra("queueType", 0)));
            save(client, clientFile);
            return;
        }
        if (Intent.ACTION_DELETE.equals(action)) {
            clientFile.delete();
            return;
        }
        String queueName = in.getStringExtra("queueName");
        File queue = new File(folder(this), queueName);
        File files = new File(queue, "files");
        files.mkdirs();
        File[] batches = queue.listFiles(File::isFile);
        Arrays.sort(batches);
        if (Intent.ACTION_SEND.equals(action)) {
            String fileName = in.getStringExtra("syncFile");
            if (fileName != null) {
                Files.copy(new File(in.getStringExtra("syncPath")).toPath(), new File(files, fileName).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            } else {
                String name = String.format("%08d_%c_%s", batches.length + 1, in.getCharExtra("syncType", '?'),
                    in.getStringExtra("packageName"));
                try (OutputStream stream = new FileOutputStream(new File(queue, name))) {
                    stream.write(in.getByteArrayExtra("syncData"));
                }
            }
            return;
        }
        if (Intent.ACTION_CALL.equals(action)) {
            String fileName = in.getStringExtra("syncFile");
            File stored = new File(files, fileName);
            if (stored.isFile())
                Files.copy(stored.toPath(), new File(client.getProperty("filePath"), fileName).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        } else if (Intent.ACTION_SYNC.equals(action)) {
            int had = Integer.parseInt(client.getProperty("had", "0"));
            for (File batch : batches) {
                String[] name = batch.getName().split("_", 3);
                if (Integer.parseInt(name[0]) <= had || name[2].equals(client.getProperty("packageName")))
                    continue;
                Intent data = toClient(client, queueName, name[1].charAt(0));
                data.putExtra("syncData", Files.readAllBytes(batch.toPath()));
                startService(data);
            }
            client.setProperty("had", String.valueOf(batches.length));
            save(client, clientFile);
        }
        startService(toClient(client, queueName, CALL_BACK));
    }

    private static Intent toClient(Properties client, String queueName, char syncType) {
        Intent intent = new Intent();
        intent.setClassName(client.getProperty("packageName"), client.getProperty("className"));
        intent.putExtra("queueName", queueName);
        intent.putExtra("syncType", syncType);
        return intent;
    }

    private static void save(Properties client, File clientFile) throws IOException {
        try (OutputStream stream = new FileOutputStream(clientFile)) {
            client.store(stream, null);
        }
    }
}
