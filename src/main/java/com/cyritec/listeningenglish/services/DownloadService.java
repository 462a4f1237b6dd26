/*
 * Downloads a song's audio file on the IntentService worker thread and shows progress in a
 * notification with a Cancel action. The Song arrives in the "song" extra and a folder name
 * relative to external storage in "FOLDER_PATH". Bytes go to a "<name>_tmp" file, which is renamed
 * to the final name only after the stream ends, so the final name appears only for a complete
 * transfer. Cancelling works through the static cancelRequested flag set by DataBroadcastReceiver,
 * and a finished download is recorded through AppPrefs.addDownload.
 */
package com.cyritec.listeningenglish.services;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.cyritec.listeningenglish.R;
import com.cyritec.listeningenglish.item.Song;
import com.cyritec.listeningenglish.item.SongManager;
import com.cyritec.listeningenglish.prefs.AppPrefs;
import com.cyritec.listeningenglish.receiver.DataBroadcastReceiver;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadService extends IntentService {

    private SongManager songManager = SongManager.getInstance();
    /**
     * Volatile because DataBroadcastReceiver writes it on the main thread while the download loop
     * reads it on the worker thread; it is reset before each transfer so a cancel from an earlier
     * download does not stop the next one.
     */
    public static volatile boolean cancelRequested = false;
    /**
     * Starts at 1000, and nextNotificationId wraps it back after 100000; it belongs to the service
     * instance, so a new instance starts again from 1000.
     */
    int notificationId = 1000;
    public DownloadService() {
        super("DownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!isExternalStorageAvailable()) {
            Log.d("DownloadService", "External storage is not available.");
            return;
        }

        Bundle bundle = intent.getExtras();
        // The "song" extra must be present, because the calls below dereference it without a
        // check.
        Song song = (Song) bundle.getSerializable("song");
        String url = song.getUrlAudio();
        String title = song.getTitle()[0];
        // Holds only a folder name, which is appended to the external storage root when the path
        // is built below.
        String folderName = intent.getExtras().getString("FOLDER_PATH");

        if (songManager.isDownloadedFile(url) && songManager.isDownloadedFile(url)) {
            Log.d("DownloadService", "Song is already downloaded.");
            return;
        }

        // create notification
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this);
        mBuilder.setContentTitle("Downloading")
                .setContentText(title)
                .setSmallIcon(R.mipmap.ic_app);
        mBuilder.setAutoCancel(true);
        PendingIntent phIntent = PendingIntent.getService(this, 0,
                new Intent(), 0);
        mBuilder.setContentIntent(phIntent);

        // Build "cancel" action
        Intent noticeIntent = new Intent(this, DataBroadcastReceiver.class);
        noticeIntent.setAction("com.cyritec.listeningenglish.ACTION_CANCEL");
        // Request code 0 with no flags means all downloads share one Cancel PendingIntent, and the
        // single static flag stops whichever transfer is running.
        PendingIntent cancelIntent = PendingIntent.getBroadcast(this, 0, noticeIntent, 0);
        mBuilder.addAction(R.drawable.ic_action_stop, "Cancel", cancelIntent);

        // Get the notification manager
        NotificationManagerCompat mNotifyManager = NotificationManagerCompat.from(this);
        int id = nextNotificationId();

        mBuilder.setProgress(100, 0, false);
        mNotifyManager.notify(id, mBuilder.build());


        cancelRequested = false;
        if (url == null || url.length() == 0) {
            mNotifyManager.cancel(id);
            return;
        }
        // The file name is the last segment after a slash, so "a/b/ep1.mp3" gives "ep1.mp3"; any
        // query string stays part of the name.
        String[] sourceFileParts = url.split("/");
        String fileName = sourceFileParts[sourceFileParts.length - 1];
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + folderName;

        File saveFileDirectory = new File(path);
        // The mkdirs result is ignored; if the folder cannot be created, the FileOutputStream
        // below throws and the failure notification is shown.
        saveFileDirectory.mkdirs();

        Log.d("DownloadService", "Url=" + url);
        Log.d("DownloadService", "FileName=" + path + File.separator + fileName);
        // temp save file
        File file = new File(path, fileName + "_tmp");
        // Removes a temporary file left by an earlier attempt, so this write starts from an empty
        // file.
        if (file.exists()) {
            file.delete();
        }

        try {
            // Reset the progress before connecting
            mBuilder.setProgress(100, 0, false);
            mNotifyManager.notify(id, mBuilder.build());

            URL fileUrl = new URL(url);
            URLConnection connection = fileUrl.openConnection();
            connection.setConnectTimeout(15000);
            connection.connect();
            int lengthOfFile = connection.getContentLength();
            // getContentLength gives -1 when the length is unknown, and then the progress test
            // below can never exceed 2, so the bar stays at 0; a zero length becomes 1 so the
            // divisions cannot divide by zero.
            lengthOfFile = lengthOfFile == 0 ? 1 : lengthOfFile;

            // The bytes are read over a new connection from openStream; the connection above only
            // supplies the length.
            InputStream is = new BufferedInputStream(fileUrl.openStream(), 8192);
            OutputStream output = new FileOutputStream(file);
            byte data[] = new byte[1024];
            long total = 0, prevTotal = 0;
            while(true) {
                int count = is.read(data);
                if (count == -1) {
                    break;
                }

                // Checked after each read; a cancel closes the streams and drops the temporary file.
                if (cancelRequested) {
                    Log.d("DownloadService", "Force Stop");
                    output.close();
                    is.close();
                    file.delete();
                    // Removes the notification
                    mNotifyManager.cancel(id);
                    return;
                }

                total += count;
                // Limits notification updates, since the integer quotient must reach 3: for a
                // 1,000,000-byte file, an update is posted once at least 30,000 new bytes have
                // arrived, about every 3 percent.
                if ((total - prevTotal) * 100 / lengthOfFile > 2) {
                    prevTotal = total;
                    // Computes the progress percentage; for example, 300,000 bytes of 1,000,000
                    // gives 30.
                    int progress = (int) (total * 100 / lengthOfFile);
                    mBuilder.setProgress(100, progress, false);
                    mNotifyManager.notify(id, mBuilder.build());
                }

                // The write comes after the cancel check, so a chunk read just before a cancel is
                // dropped along with the temporary file.
                output.write(data, 0, count);
            }
            // flushing output
            output.flush();
            // closing streams
            output.close();
            is.close();


            Log.d("DownloadService", "rename data!");
            File newFile = new File(path, fileName);
            file.renameTo(newFile);
        } catch (Exception e) {
            e.printStackTrace();
            mBuilder.setContentTitle("Download Fail!").setProgress(0, 0, false);
            mNotifyManager.notify(id, mBuilder.build());
            return;
        }

        // A fresh builder drops the progress bar and the Cancel action; posting it under the same
        // id replaces the progress notification.
        mBuilder =
                new NotificationCompat.Builder(this);
        mBuilder.setContentTitle("Download Success!")
                .setContentText(title)
                .setSmallIcon(R.drawable.ic_download_done);
        mBuilder.setAutoCancel(true);
        phIntent = PendingIntent.getService(this, 0,
                new Intent(), 0);
        mBuilder.setContentIntent(phIntent);
        mNotifyManager.notify(id, mBuilder.build());

        // Reached only when the read loop ended normally and no exception was thrown.
        AppPrefs.getInstance(getApplicationContext()).addDownload(song);
    }

    public static boolean isExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();
        // MEDIA_MOUNTED means the storage is mounted for both reading and writing; every other
        // state returns false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }
    /**
     * Returns the current id and then increments it; when the counter reaches 100001 it is reset,
     * so 1000 is returned and ids stay within 1000 to 100000.
     */
    int nextNotificationId() {
        if (notificationId > 100000) {
            notificationId = 1000;
        }

        return notificationId++;
    }
}
