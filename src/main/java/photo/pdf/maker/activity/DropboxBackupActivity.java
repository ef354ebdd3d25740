/*
 * Links the app to a Dropbox account, shows who is signed in and when the last online backup was
 * made, and lets the user restore from or delete that backup. onCreate calls init, which wires the
 * views, the wifi-only preference, the buttons and a local broadcast receiver. Each onResume takes
 * the token either from a just-finished OAuth flow or from preferences, builds the one
 * DbxClientV2, and starts background tasks that fetch the account details and the backup time. A
 * restore runs a DropboxSyncTask whose progress and outcome arrive as local broadcasts, which
 * update the shared ProgressDialog. The client, the cached backup time and the dialog are the
 * state shared by the buttons, the tasks and the receiver.
 */
package photo.pdf.maker.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.users.FullAccount;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import photo.pdf.maker.BaseActivity;
import photo.pdf.maker.NewDBManager;
import photo.pdf.maker.R;
import photo.pdf.maker.Utils;
import photo.pdf.maker.sync.DropboxSyncTask;

public class DropboxBackupActivity extends BaseActivity {
    /**
     * ACCOUNT_USER_NAME, ACCOUNT_USER_EMAIL, ACCESS_TOKEN, LAST_BACKUP and SYNC_FAILED are keys in
     * the preferences store, and clearKeys removes all five on sign-out; this class only ever
     * removes LAST_BACKUP and never writes it.
     */
    final static public String ACCOUNT_USER_NAME = "USER_NAME";
    final static public String ACCOUNT_USER_EMAIL = "USER_EMAIL";
    final static public String ACCESS_TOKEN = "ACCESS_TOKEN";
    final static public String LAST_BACKUP = "LAST_BACKUP";
    /**
     * Same text as the failure broadcast action, and also the preference key that records whether
     * the last sync failed.
     */
    final static public String SYNC_FAILED = "db_sync_failed";
    /**
     * Passed to the OAuth sign-in that reqAuthToDropbox starts.
     */
    final static public String APP_KEY = "YOUR_DROPBOX_APP_KEY";
    /**
     * Read only by the static getKeys, which needs both values to be present.
     */
    final static public String ACCESS_KEY_NAME = "ACCESS_KEY";
    final static public String ACCESS_SECRET_NAME = "ACCESS_SECRET";
    /**
     * The single client for the signed-in account; it is null until onResume finds a token and
     * null again after sign-out, which the delete button checks.
     */
    public DbxClientV2 mDbxClient;
    /**
     * 0 means unknown or the lookup failed, -1 means no time.json was found, and any other value
     * is epoch milliseconds read from time.json.
     */
    long mLastBackup = 0;
    BroadcastReceiver mBroadcastReceiver;
    NewDBManager mDbManager;
    TextView mUserName;
    LocalBroadcastManager mLocalBroadcastManager;
    Button mLogin;
    Button mRestore;
    CheckBox mWifiSync;
    ProgressDialog mProgressDialog;
    /**
     * True asks the sync task for everything; false comes only from the sync_data button of the
     * wifi warning dialog.
     */
    boolean mCompleteSyncSelected = true;
    /**
     * Set when a success broadcast arrives, and sent back in the result intent as isRestore.
     */
    boolean mSyncSuccess = false;

    /**
     * All wiring happens in init, after the layout is set, because init looks its views up by id.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dropboxbackup);
        init();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration at the end of init; with mUserName null, loaduserName and
        // updateBackupTime skip UI work for tasks that finish later.
        mUserName = null;
        mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen, and any result set on sync success goes back
        // with it.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs once from onCreate, so mRestore, mUserName and the receiver exist before the first
     * onResume uses them.
     */
    void init() {
        Toolbar toolBar = findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mUserName = findViewById(R.id.username);

        mDbManager = new NewDBManager(this);
        mRestore = findViewById(R.id.restore);
        mLogin = findViewById(R.id.authorize);

        mWifiSync = findViewById(R.id.wifi_sync_attachments);
        // Each toggle is written straight to preferences, and prepareSync reads it back when a
        // restore starts.
        mWifiSync.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = getSharedPreferences(Utils.PREFS_FILE_NAME, MODE_PRIVATE).edit();
                editor.putBoolean(Utils.ATTACHMENT_WIFI_ONLY, isChecked).commit();
            }
        });
        SharedPreferences sharedPreferences = getSharedPreferences(Utils.PREFS_FILE_NAME, MODE_PRIVATE);
        // Applied after the listener is attached, so restoring a stored true writes the same value
        // back.
        mWifiSync.setChecked(sharedPreferences.getBoolean(Utils.ATTACHMENT_WIFI_ONLY, false));

        // The button is a toggle: with a stored token it signs out, otherwise it starts OAuth if a
        // network is available.
        mLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String accessToken = getKey(ACCESS_TOKEN);
                if (!TextUtils.isEmpty(accessToken)) {
                    // Removes the token, the account, the backup time and the failure flag, so the
                    // next onResume finds no token and keeps restore disabled.
                    clearKeys();
                    // The next sign-in builds its own client and asks for its own backup time.
                    mDbxClient = null;
                    mLastBackup = 0;
                    mUserName.setText("");
                    mLogin.setText(R.string.login);
                    mRestore.setEnabled(false);
                } else {
                    // Null network info is treated as offline.
                    if (Utils.Companion.getNetworkInfo(DropboxBackupActivity.this) == null) {
                        showError(getString(R.string.offline_message), null);
                    } else {
                        reqAuthToDropbox();
                    }
                }
            }
        });

        findViewById(R.id.delete_online).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until a client exists, that is, until onResume has found a token.
                if (mDbxClient != null) new OnlineDeleter().execute();
            }
        });

        // onResume enables restore only when a token exists, so a client is in place by the time
        // this runs.
        mRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.Companion.getNetworkInfo(DropboxBackupActivity.this) == null) {
                    showError(getString(R.string.offline_message), null);
                } else {
                    prepareSync();
                }
            }
        });

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Turns the sync task's local broadcasts into progress text and a final outcome; progress
        // actions change the dialog only while it is showing.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("db_downloading_data".equals(action)) {
                    setProgressMessage(getString(R.string.download_progress_dropbox));
                } else if ("db_downloading_attachments".equals(action)) {
                    // The current and total extras, each 0 if absent, fill the format string in
                    // that order, e.g. 3 then 10.
                    setProgressMessage(String.format(getString(R.string.downloading_attachments),
                            intent.getIntExtra("current", 0), intent.getIntExtra("total", 0)));
                } else if ("db_sync_failed".equals(action)) {
                    // The failure is committed to preferences before the dialog closes, so the
                    // flag persists after this screen.
                    mSP.edit().putBoolean(SYNC_FAILED, true).commit();
                    if (mProgressDialog != null) mProgressDialog.dismiss();
                    showError(getString(R.string.problem_download), null);
                } else if ("db_sync_success".equals(action)) {
                    mSP.edit().putBoolean(SYNC_FAILED, false).commit();
                    mSyncSuccess = true;
                    // Reuses the launching intent as the result, with isRestore true, so the
                    // caller can tell that a restore happened when this screen finishes.
                    Intent returnIntent = getIntent();
                    returnIntent.putExtra("isRestore", mSyncSuccess);
                    DropboxBackupActivity.this.setResult(RESULT_OK, returnIntent);
                    if (mProgressDialog != null) mProgressDialog.dismiss();
                    showError(getString(R.string.dropbox_sync_success), null);
                } else if ("db_uploading_attachments".equals(action)) {
                    setProgressMessage(String.format(getString(R.string.uploading_attachments),
                            intent.getIntExtra("current", 0), intent.getIntExtra("total", 0)));
                } else if ("db_uploading_data".equals(action)) {
                    setProgressMessage(getString(R.string.uploading_progress));
                }
            }
        };

        // These six actions must match the strings tested in onReceive; an action left out here
        // never reaches the receiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("db_downloading_attachments");
        intentFilter.addAction("db_downloading_data");
        intentFilter.addAction("db_sync_failed");
        intentFilter.addAction("db_sync_success");
        intentFilter.addAction("db_uploading_attachments");
        intentFilter.addAction("db_uploading_data");
        mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, intentFilter);
    }

    /**
     * Messages are ignored when there is no dialog or it has been dismissed, so broadcasts that
     * arrive after the outcome change nothing.
     */
    void setProgressMessage(String msg) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.setMessage(msg);
        }
    }

    private void initDropBoxClient(String access_token) {
        // The first token seen keeps its client until a log out clears it.
        if (mDbxClient != null) { // already logged in
            return;
        }
        // Builds the request config with OkHttp 3 as the HTTP transport; the client then
        // authorizes each call with the given token.
        DbxRequestConfig config = DbxRequestConfig.newBuilder("examples-v2-demo")
                .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
                .build();
        mDbxClient = new DbxClientV2(config, access_token);
    }

    /**
     * Throws instead of passing a null client to a task; onResume calls it only after
     * initDropBoxClient.
     */
    public DbxClientV2 getClient() {
        if (mDbxClient == null) {
            throw new IllegalStateException("Client not initialized.");
        }
        return mDbxClient;
    }

    /**
     * With wifi-only off, or while on Wi-Fi, a complete sync starts at once; only wifi-only while
     * off Wi-Fi asks the user first.
     */
    void prepareSync() {
        SharedPreferences mSP = getSharedPreferences(Utils.PREFS_FILE_NAME, MODE_PRIVATE);
        if (!mSP.getBoolean(Utils.ATTACHMENT_WIFI_ONLY, false) || Utils.Companion.isConnectedWifi(this)) {
            mCompleteSyncSelected = true;
            startDownloader();
        } else {
            confirmSyncType();
        }
    }

    /**
     * The sync_data choice starts with mCompleteSyncSelected false and sync_everything with it
     * true; either way startDownloader runs after the user picks.
     */
    void confirmSyncType() {
        showError(getString(R.string.data_alert), getString(R.string.wifi_warning),
                getString(R.string.sync_data), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        mCompleteSyncSelected = false;
                        startDownloader();
                    }
                }, getString(R.string.sync_everything), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        mCompleteSyncSelected = true;
                        startDownloader();
                    }
                });
    }

    /**
     * The dialog is reused for syncs and deletes and cannot be cancelled; in this class the
     * success or failure broadcast dismisses it. The task gets its client, sync choice and context
     * through fields, which must be set before execute.
     */
    void startDownloader() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
        }
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        DropboxSyncTask dropboxSyncTask = new DropboxSyncTask();
        dropboxSyncTask.mDbxClient = mDbxClient;
        dropboxSyncTask.mCompleteSyncSelected = mCompleteSyncSelected;
        dropboxSyncTask.mContext = this;
        dropboxSyncTask.execute();
    }

    /**
     * Shows the name and email when both are stored. Otherwise it shows the email alone and
     * fetches the account; that task stores both values and calls back here, which then takes the
     * first branch if both came back non-empty.
     */
    private void loaduserName() {
        String name = getSharedPreferences(Utils.PREFS_FILE_NAME, MODE_PRIVATE).getString(ACCOUNT_USER_NAME, null);
        String email = getSharedPreferences(Utils.PREFS_FILE_NAME, MODE_PRIVATE).getString(ACCOUNT_USER_EMAIL, null);
        if (mUserName != null) {
            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(email)) {
                mUserName.setText(name + "\n" + email);
                mLogin.setText(R.string.logout);
            } else {
                mUserName.setText(email);
                mLogin.setText(R.string.logout);
                new GetCurrentAccountTask(mDbxClient).execute();
            }
        }
    }

    /**
     * Leaves the app for Dropbox sign-in; the token comes back through Auth.getOAuth2Token on the
     * next onResume.
     */
    private void reqAuthToDropbox() {
        Auth.startOAuth2Authentication(this, APP_KEY);
    }

    @Override
    protected void onResume() {
        // This is non-empty right after the OAuth flow returns to this activity: the SDK keeps
        // that result until the next sign-in, so it is cleared once read. Otherwise the token
        // saved by storeKeys is used.
        String accessToken = Auth.getOAuth2Token();
        AuthActivity.result = null;
        Utils.Companion.log("last backup : " + mLastBackup + " token : " + accessToken);
        // A fresh token is saved first, so later resumes and the login button's sign-out check
        // find it.
        if (!TextUtils.isEmpty(accessToken)) {
            storeKeys(ACCESS_TOKEN, accessToken);
            initDropBoxClient(accessToken);
            loaduserName();
            // Only an unknown time (0) is fetched again; a cached value, including -1, is redrawn
            // without a network call, so after a failed lookup the next resume retries.
            if (mLastBackup == 0) {
                new TimeCheckTask(getClient()).execute();
            } else {
                updateBackupTime(mLastBackup);
            }
            mRestore.setEnabled(true);
        } else {
            // With no fresh token it falls back to the stored one; getKey returns an empty string
            // when none is stored, and restore is then disabled.
            accessToken = getKey(ACCESS_TOKEN);
            if (!TextUtils.isEmpty(accessToken)) {
                initDropBoxClient(accessToken);
                loaduserName();
                if (mLastBackup == 0) {
                    new TimeCheckTask(getClient()).execute();
                } else {
                    updateBackupTime(mLastBackup);
                }
                mRestore.setEnabled(true);
            } else {
                mRestore.setEnabled(false);
            }
        }
        super.onResume();
    }

    /**
     * Returns both values as index 0 and 1 only when both are stored; if either is missing it
     * returns null.
     */
    public static String[] getKeys(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Utils.PREFS_FILE_NAME, Context.MODE_PRIVATE);
        String accessKey = prefs.getString(ACCESS_KEY_NAME, null);
        String accessSecret = prefs.getString(ACCESS_SECRET_NAME, null);
        if (accessKey != null && accessSecret != null) {
            String[] arr = new String[2];
            arr[0] = accessKey;
            arr[1] = accessSecret;
            return arr;
        }
        return null;
    }

    /**
     * commit writes synchronously, so the value is stored before the method returns.
     */
    private void storeKeys(String key, String value) {
        SharedPreferences.Editor editor = mSP.edit();
        editor.putString(key, value);
        editor.commit();
    }

    private void clearKeys() {
        SharedPreferences.Editor editor = getSharedPreferences(Utils.PREFS_FILE_NAME, MODE_PRIVATE).edit();
        editor.remove(ACCESS_TOKEN);
        editor.remove(ACCOUNT_USER_NAME);
        editor.remove(ACCOUNT_USER_EMAIL);
        editor.remove(LAST_BACKUP);
        editor.remove(SYNC_FAILED);
        editor.commit();
    }

    /**
     * An absent key reads as an empty string, never null, so callers test it with
     * TextUtils.isEmpty.
     */
    private String getKey(String key) {
        return mSP.getString(key, "");
    }

    /**
     * Appends a line to what the name view already shows, so it has to follow loaduserName, which
     * resets that text. Both 0 and -1 show NA; any other value is formatted as hour, minute, AM/PM
     * marker, short month, day and year.
     */
    void updateBackupTime(long time) {
        if (mUserName != null) {
            if (time != 0) {
                if (time == -1) {
                    mUserName.setText(mUserName.getText() + "\n" + String.format(getString(R.string.last_backup), "NA"));
                } else {
                    Date date = new Date(time);
                    SimpleDateFormat sdf = new SimpleDateFormat("h:mm a, MMM d yyyy");
                    mUserName.setText(mUserName.getText() + "\n" + String.format(getString(R.string.last_backup), sdf.format(date)));
                }
            } else {
                mUserName.setText(mUserName.getText() + "\n" + String.format(getString(R.string.last_backup), "NA"));
            }
        }
    }

    /**
     * Deletes every entry in the root of the linked Dropbox space.
     */
    class OnlineDeleter extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(DropboxBackupActivity.this);
            }
            mProgressDialog.setMessage("Deleting online backup");
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            Utils.Companion.log("searching for backup...");
            try {
                // An empty path lists the root, and each further page is requested with the
                // previous page's cursor until getHasMore is false.
                ListFolderResult listFolderResult = mDbxClient.files().listFolder("");
                List<Metadata> metadatas = new ArrayList<>(listFolderResult.getEntries());
                while (listFolderResult.getHasMore()) {
                    listFolderResult = mDbxClient.files().listFolderContinue(listFolderResult.getCursor());
                    metadatas.addAll(listFolderResult.getEntries());
                }
                Utils.Companion.log("file count : " + metadatas.size());
                for (Metadata metadata : metadatas) {
                    // Each entry is deleted by its lower-cased path; a DbxException partway
                    // through ends the loop and returns false, and the entries already deleted
                    // stay deleted.
                    mDbxClient.files().delete(metadata.getPathLower());
                }
                return true;
            } catch (DbxException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // The dialog is dismissed on both outcomes, and only a failure shows an error.
            mProgressDialog.dismiss();
            if (!aBoolean) showError(getString(R.string.problem_delete_online), null);
            super.onPostExecute(aBoolean);
        }
    }

    /**
     * Reads the backup time stored in a time.json file in the root, and caches it in mLastBackup.
     */
    public class TimeCheckTask extends AsyncTask<Void, String, Long> {
        private final DbxClientV2 mDbxClient;

        public TimeCheckTask(DbxClientV2 dbxClient) {
            mDbxClient = dbxClient;
        }

        @Override
        protected Long doInBackground(Void... voids) {
            long startTime = System.currentTimeMillis();
            // Stays 0 on any exception or when time.json has no time field; it becomes -1 only
            // when the root has no time.json.
            long backupTime = 0;
            Utils.Companion.log("abt to download time");
            try {
                ListFolderResult listFolderResult = mDbxClient.files().listFolder("");
                List<Metadata> entries = new ArrayList<>(listFolderResult.getEntries());
                while (listFolderResult.getHasMore()) {
                    listFolderResult = mDbxClient.files().listFolderContinue(listFolderResult.getCursor());
                    entries.addAll(listFolderResult.getEntries());
                }
                Metadata timeFileMetaData = null;
                for (Metadata metadata : entries) {
                    Utils.Companion.log("file name : " + metadata.getName());
                    // The match is on the exact name, and if more than one entry matches, the last
                    // one wins.
                    if ("time.json".equals(metadata.getName())) {
                        timeFileMetaData = metadata;
                    }
                }
                // The download overwrites any earlier copy in internal storage, then the file is
                // read back as text and parsed as JSON.
                File timeFile = new File(getFilesDir(), "time.json");
                if (timeFileMetaData != null) {
                    FileOutputStream timeFileOutputStream = new FileOutputStream(timeFile);
                    mDbxClient.files().download(timeFileMetaData.getPathLower())
                            .download(timeFileOutputStream);
                    timeFileOutputStream.close();
                    JSONObject jsonObject = new JSONObject(convertStreamToString(new FileInputStream(timeFile)));
                    if (jsonObject.has("time")) {
                        backupTime = jsonObject.getLong("time");
                    }
                } else {
                    backupTime = -1;
                }
            } catch (DbxException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Utils.Companion.log("time taken to check time : " + (System.currentTimeMillis() - startTime) + "ms");
            return backupTime;
        }

        @Override
        protected void onPostExecute(Long aLong) {
            // Runs on the main thread, where the cached field and the view are updated together.
            mLastBackup = aLong;
            updateBackupTime(aLong);
            super.onPostExecute(aLong);
        }

        /**
         * Reads line by line and adds a newline after each line, the last one included; closing
         * the reader also closes the stream passed in.
         */
        public String convertStreamToString(InputStream is) throws Exception {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            reader.close();
            return sb.toString();
        }
    }

    /**
     * Fetches the signed-in account so that its display name and email can be stored and shown.
     */
    class GetCurrentAccountTask extends AsyncTask<Void, Void, FullAccount> {
        private final DbxClientV2 mDbxClient;
        private Exception mException;

        GetCurrentAccountTask(DbxClientV2 dbxClient) {
            mDbxClient = dbxClient;
        }

        @Override
        protected void onPostExecute(FullAccount result) {
            super.onPostExecute(result);
            // A failed call returns null and changes nothing; on success the name and email are
            // stored and the view is redrawn through loaduserName.
            if (result != null) {
                String name = result.getName().getDisplayName();
                storeKeys(ACCOUNT_USER_NAME, name);
                storeKeys(ACCOUNT_USER_EMAIL, result.getEmail());
                loaduserName();
            }
        }

        @Override
        protected FullAccount doInBackground(Void... params) {
            try {
                // A DbxException is kept in mException and null is returned, so onPostExecute
                // skips the update.
                return mDbxClient.users().getCurrentAccount();
            } catch (DbxException e) {
                mException = e;
            }
            return null;
        }
    }
}
