/*
 * Foreground service that starts a DropboxSyncTask when an access token is stored and listens for
 * its local broadcasts. On success or failure it records the outcome in shared preferences,
 * rebroadcasts SYNC_FINISHED with a status per provider, and stops itself. Without a token it
 * finishes at once with both statuses at 0.
 */
package photo.pdf.maker.sync;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;

import photo.pdf.maker.R;
import photo.pdf.maker.Utils;

public class SyncService extends Service {


    public static final String SYNC_FINISHED = "sync_finished";
    SharedPreferences mSP;
    LocalBroadcastManager mLocalBroadcastManager;
    BroadcastReceiver mBroadcastReceiver;
    /**
     * 0 means not run, 1 success, -1 failure; both values go out in getFinalIntent. Nothing in
     * this class changes mGdriveStatus.
     */
    int mDropboxStatus = 0;
    int mGdriveStatus = 0;


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        mSP = getSharedPreferences(Utils.PREFS_FILE_NAME, Context.MODE_PRIVATE);
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(SyncService.this);

        // Only SUCCESS and FAILED end the service; the progress actions also registered below are
        // only logged.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Utils.Companion.log("Action : " + action);

                if (DropboxSyncTask.DB_SYNC_FAILED.equals(action)) {

                    mDropboxStatus = -1;
                    // commit writes synchronously, so the flag is stored before the service stops.
                    mSP.edit().putBoolean(DropboxSyncTask.DB_SYNC_FAILED, true).commit();
                    mLocalBroadcastManager.sendBroadcast(getFinalIntent());
                    stopSelf();
                } else if (DropboxSyncTask.DB_SYNC_SUCCESS.equals(action)) {

                    mDropboxStatus = 1;
                    mSP.edit().putBoolean(DropboxSyncTask.DB_SYNC_FAILED, false).commit();
                    mLocalBroadcastManager.sendBroadcast(getFinalIntent());
                    stopSelf();
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(DropboxSyncTask.DB_DOWNLOADING_ATTACHMENTS);
        filter.addAction(DropboxSyncTask.DB_DOWNLOADING_DATA);
        filter.addAction(DropboxSyncTask.DB_SYNC_FAILED);
        filter.addAction(DropboxSyncTask.DB_SYNC_SUCCESS);
        filter.addAction(DropboxSyncTask.DB_UPLOADING_ATTACHMENTS);
        filter.addAction(DropboxSyncTask.DB_UPLOADING_DATA);

        mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, filter);
        // The service is made foreground with notification id 1 before the sync task is started.
        startForeground(1, getNotification());
        startDropboxUploader();

        super.onCreate();
    }

    Intent getFinalIntent() {
        Intent intent = new Intent(SYNC_FINISHED);
        intent.putExtra("gdrive", mGdriveStatus);
        intent.putExtra("dropbox", mDropboxStatus);
        return intent;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The service is no longer used and is being destroyed

        Utils.Companion.log("Backup service end...");
        // Matches the registration in onCreate, so no broadcast reaches the receiver after the
        // service is gone.
        mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);

        // The STOP_FOREGROUND_REMOVE overload needs API 24, so older versions skip this call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(Service.STOP_FOREGROUND_REMOVE);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        return super.onStartCommand(intent, flags, startId);
    }

    //start dropbox uploading if credentials detected
    boolean startDropboxUploader() {
        // A local copy that shadows the mSP field; an empty ACCESS_TOKEN is treated as no linked
        // account.
        SharedPreferences mSP = getSharedPreferences(Utils.PREFS_FILE_NAME, Context.MODE_PRIVATE);
        String accessToken = mSP.getString("ACCESS_TOKEN", "");

        boolean uploadStarted = false;

        if (!TextUtils.isEmpty(accessToken)) {
            // The Dropbox client is built with an OkHttp3 requestor and the stored token.
            DbxRequestConfig config = DbxRequestConfig.newBuilder("examples-v2-demo")
                    .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
                    .build();

            DropboxSyncTask mTask = new DropboxSyncTask();
            mTask.mDbxClient = new DbxClientV2(config, accessToken);

            mTask.mCompleteSyncSelected = true;
            mTask.mContext = SyncService.this;
            mTask.execute();
            uploadStarted = true;
        }

        // With no token nothing else would finish the service, so it reports both statuses as 0
        // and stops here.
        if (!uploadStarted) {
            mLocalBroadcastManager.sendBroadcast(getFinalIntent());
            stopSelf();
        }

        Utils.Companion.log("Starting Dropbox uploader : " + uploadStarted);
        return uploadStarted;
    }

    void startGDriveUploader() {


    }


    /**
     * An ongoing notification on channel files_sync, shown while the service runs in the
     * foreground.
     */
    Notification getNotification() {
        return new NotificationCompat.Builder(this, "files_sync")
                .setCategory(Notification.CATEGORY_SERVICE)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.data_sync))
                .setSmallIcon(R.drawable.ic_backup_grey600_18dp)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                        R.mipmap.ic_launcher))
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setChannelId("files_sync")
                .setColor(0xE15B55)
                .build();
    }
}
