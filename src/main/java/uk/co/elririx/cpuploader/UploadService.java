/*
 * onStartCommand posts an ongoing notification and starts one worker thread. The worker loops: it
 * asks the delegate whether a network is up, makes an upload pass over the folder, then sleeps a
 * minute. onDestroy clears the running flag and interrupts the worker, which ends at the next
 * file, the next loop check or in its sleep. The delegate is static and is read again at the start
 * of each pass.
 */
package uk.co.elririx.cpuploader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * While running, posts every file in the delegate's folder to the delegate's address whenever a
 * network is available, and deletes each file the server accepted (an HTTP 2xx answer). A file
 * the server refused, or one that failed to send, stays for the next pass. Set the delegate
 * before starting the service.
 */
public class UploadService extends Service {

    /**
     * notify and cancel use the same id, so onDestroy removes the notification that
     * showNotification posted.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * The pause comes after each pass, so passes start at least a minute plus the pass time apart.
     */
    private static final long CHECK_INTERVAL_MS = 60 * 1000;
    private static final MediaType MEDIA_TYPE_FILE = MediaType.parse("application/octet-stream");

    /**
     * Static, so it is kept across service instances; each pass copies it into a local so one pass
     * uses a single delegate.
     */
    private static UploadServiceDelegate delegate;

    private Thread worker;
    /**
     * Volatile because onDestroy writes it on the main thread while the worker reads it.
     */
    private volatile boolean running;

    public static void setDelegate(UploadServiceDelegate uploadDelegate) {
        delegate = uploadDelegate;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A second start while the worker runs changes nothing.
        if (worker == null) {
            showNotification();
            running = true;
            worker = new Thread(this::run, "UploadService");
            worker.start();
        }
        // START_STICKY asks the system to restart the service after a kill; the intent can then be
        // null, which this method never reads.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Clearing the flag first stops a worker that is between files; the interrupt wakes one
        // that is sleeping.
        running = false;
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
        super.onDestroy();
    }

    private void showNotification() {
        UploadServiceDelegate uploadDelegate = delegate;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence appName = getApplicationInfo().loadLabel(getPackageManager());
        // A notification needs its channel to exist before it is posted.
        notificationManager.createNotificationChannel(new NotificationChannel(uploadDelegate.getChannelId(), "Uploads", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, uploadDelegate.getChannelId())
                .setSmallIcon(uploadDelegate.getNotifyIcon())
                .setContentTitle(appName)
                .setContentText("Uploading completed jobs")
                .setOngoing(true)
                .build();
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    private void run() {
        OkHttpClient client = new OkHttpClient();
        while (running) {
            UploadServiceDelegate uploadDelegate = delegate;
            try {
                if (uploadDelegate.isNetworkAvailable()) {
                    uploadAll(client, uploadDelegate);
                }
            } catch (Exception ex) {
                // Errors outside the per-file handling, such as from the network check, are logged
                // and the loop goes on to the next pass.
                uploadDelegate.addLogEntry(String.format("Upload pass failed: %s", ex.getMessage()));
            }
            try {
                Thread.sleep(CHECK_INTERVAL_MS);
            } catch (InterruptedException ex) {
                // An interrupt during the sleep ends the thread at once instead of making another
                // pass.
                return;
            }
        }
    }

    private void uploadAll(OkHttpClient client, UploadServiceDelegate uploadDelegate) {
        // listFiles gives null when the path is not a readable directory; the pass then does
        // nothing.
        File[] files = uploadDelegate.getDirectoryToCheck().listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Checking the flag before each file lets a stop take effect between uploads rather
            // than after the whole folder.
            if (!running) {
                return;
            }
            // Subfolders are skipped, not searched.
            if (!file.isFile()) {
                continue;
            }
            try {
                // A multipart form with a single part named "file" that carries the file's name
                // and raw bytes.
                RequestBody body = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("file", file.getName(), RequestBody.create(file, MEDIA_TYPE_FILE))
                        .build();
                Request request = new Request.Builder()
                        .url(uploadDelegate.getUploadAddress(this, file))
                        .post(body)
                        .build();
                // OkHttp reports a 4xx or 5xx answer as a normal response, not an exception;
                // closing it frees the connection.
                try (Response response = client.newCall(request).execute()) {
                    if (response.isSuccessful()) {
                        file.delete();
                        uploadDelegate.addLogEntry(String.format("Uploaded %s", file.getName()));
                    } else {
                        uploadDelegate.addLogEntry(String.format("Server refused %s: HTTP %d", file.getName(), response.code()));
                    }
                }
            } catch (Exception ex) {
                // Catching per file means one failing file does not stop the rest of the pass.
                uploadDelegate.addLogEntry(String.format("Failed to upload %s: %s", file.getName(), ex.getMessage()));
            }
        }
    }

    /**
     * What the app supplies: where files wait, where each is sent, and how the service reports.
     */
    public interface UploadServiceDelegate {
        /**
         * Called once for each file, so each file can go to its own address.
         */
        String getUploadAddress(Context context, File f);

        boolean isNetworkAvailable();

        File getDirectoryToCheck();

        void addLogEntry(String text);

        String getChannelId();

        int getNotifyIcon();
    }
}
