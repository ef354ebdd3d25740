/*
 * Runs a two-way Dropbox backup of the app's SQLite database and its attachment files on an
 * AsyncTask background thread. doInBackground first lists the Dropbox root through searchForDB,
 * which also fills mOnlineFilesList. It then downloads any remote database copy to a temp folder
 * and merges documents, then folders, into the local database by comparing last-modified and
 * deletion timestamps. If either side differs, or no remote copy exists, the local database file
 * is uploaded over the remote one. Attachments are reconciled next, and a time.json holding the
 * current time is uploaded last. Progress and the final result go out as local broadcasts named by
 * the public constants.
 */
package photo.pdf.maker.sync;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import photo.pdf.maker.NewDBManager;
import photo.pdf.maker.Utils;
import photo.pdf.maker.model.DeletedRecord;
import photo.pdf.maker.model.DocItem;

/**
 * The caller must set mDbxClient and mContext before execute, since doInBackground uses both at
 * once and nothing here assigns them.
 */
public class DropboxSyncTask extends AsyncTask<Void, Void, Boolean> {


    /**
     * Broadcast actions: DOWNLOADING_DATA at start, UPLOADING_DATA after a merge with a remote
     * copy, the two attachment actions once per file, and one of SUCCESS or FAILED from
     * onPostExecute.
     */
    public static final String DB_DOWNLOADING_DATA = "db_downloading_data";
    public static final String DB_DOWNLOADING_ATTACHMENTS = "db_downloading_attachments";
    public static final String DB_UPLOADING_DATA = "db_uploading_data";
    public static final String DB_UPLOADING_ATTACHMENTS = "db_uploading_attachments";
    public static final String DB_SYNC_SUCCESS = "db_sync_success";
    public static final String DB_SYNC_FAILED = "db_sync_failed";

    public DbxClientV2 mDbxClient;
    public Context mContext;
    /**
     * When false, syncAttachments is skipped and only the database and time.json are sent.
     */
    public boolean mCompleteSyncSelected = true;
    /**
     * Remote database entry found by searchForDB; null means no backup exists yet, which by itself
     * forces an upload.
     */
    public Metadata mDbFile;
    /**
     * Assigned at the start of doInBackground and reused by onPostExecute and the attachment
     * methods, which therefore depend on doInBackground having run first.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Filled by searchForDB with every root file except the database and time.json, keyed by name.
     * syncAttachments treats this map as the set of online attachments, so searchForDB must run
     * first.
     */
    public HashMap<String, Metadata> mOnlineFilesList = new HashMap<>();

    @Override
    protected Boolean doInBackground(Void... voids) {
        // Fetched before the first broadcast because every later step, including onPostExecute,
        // sends through this field.
        localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        localBroadcastManager.sendBroadcast(new Intent(DB_DOWNLOADING_DATA));

        //get backup time of the current moment
        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss");
        Calendar calendar = Calendar.getInstance();

        // FileNotFoundException, DbxException and IOException thrown anywhere below end the run
        // with false, which onPostExecute turns into DB_SYNC_FAILED; steps already done, such as
        // local merges, are not rolled back.
        try {
            //search for existing backup
            mDbFile =  searchForDB();

            NewDBManager db = new NewDBManager(mContext);
            // changesPresent means local folder data is newer than or missing from the backup;
            // documentsChangesPresent is the same verdict from syncDocuments for documents.
            boolean changesPresent = false;
            boolean documentsChangesPresent = false;
            boolean isUploadToDropboxNeeded = false;
            ArrayList<DocItem> onlineFolders = new ArrayList<>();
            ArrayList<DocItem> foldersToDelete = new ArrayList<>();
            ArrayList<DocItem> foldersToUpdate = new ArrayList<>();
            // Under internal storage; holds the downloaded database copy and the time.json written
            // at the end.
            File tempLocalStorageFolder = new File(mContext.getFilesDir(), "temp");

            //if online db present, download and load them
            if (mDbFile != null) {
                //download db file
                Utils.Companion.log("downloading data file... ");
                Utils.Companion.log("storage folder " + tempLocalStorageFolder.getAbsolutePath());

                if (!tempLocalStorageFolder.exists()) {
                    tempLocalStorageFolder.mkdirs();
                }

                // Same file name as the live database but inside temp, so the download never
                // overwrites local data.
                File tempDbFile = new File(tempLocalStorageFolder, NewDBManager.DATABASE_NAME);
                FileOutputStream outputStream = new FileOutputStream(tempDbFile);
                // The lower-cased path from the listing is used as the download address.
                mDbxClient.files().download(mDbFile.getPathLower()).download(outputStream);
                outputStream.close();

                //load db
                SQLiteDatabase onlineDB = SQLiteDatabase.openDatabase(tempDbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
                // Opened read-only above, since the copy is only read into in-memory lists for
                // comparison.
                if(onlineDB != null){

                    //sync documents if needed
                    documentsChangesPresent = syncDocuments(onlineDB, db);

                    // get all files from the online database
                    onlineFolders = db.loadFoldersFromCursor(onlineDB);
                    Utils.Companion.log("no. of Folders online : " + onlineFolders.size());


                    // get deleted folders from the backup
                    ArrayList<DeletedRecord> deletedRecordsOnline = db.loadDeletedDocsFromCursor(onlineDB);
                    Utils.Companion.log("no. of Folders deleted online : " + deletedRecordsOnline.size());
                    // Closed once both lists are loaded; every later step works on those lists
                    // only.
                    onlineDB.close();

                    //
                    //UPDATING ONLINE DB ============================================================
                    //


                    // get all local folders
                    ArrayList<DocItem> localFolders = db.loadFoldersFromCursor(null);
                    Utils.Companion.log("no. of local Folders : " + localFolders.size());

                    // get deleted local folders
                    ArrayList<DeletedRecord> deletedRecordsLocal = db.loadDeletedDocsFromCursor(null);
                    Utils.Companion.log("no. of Folders deleted locally : " + deletedRecordsLocal.size());

                    //
                    //Now we have local and online folder lists.
                    //

                    //scan for local/online newer versions
                    for (DocItem localFolder : localFolders) {
                        // Each local folder ends in one of three cases: matched online, deleted
                        // online after its last edit (goes to foldersToDelete), or otherwise taken
                        // as a local addition that sets changesPresent. Example: local modified
                        // 100 with an online deletion at 150 is deleted; with the deletion at 90
                        // it is kept and flagged for upload.
                        boolean exists = false;

                        for (DocItem onlineFolder : onlineFolders) {
                            if (TextUtils.equals(onlineFolder.mId, localFolder.mId)) {
                                exists = true;

                                // Equal timestamps neither pull the online copy nor flag a local
                                // change.
                                if (onlineFolder.mLastModified > localFolder.mLastModified) {

                                    Utils.Companion.log("online Folder updated recently : " + onlineFolder.mId);
                                    foldersToUpdate.add(onlineFolder);
                                }

                                if (localFolder.mLastModified > onlineFolder.mLastModified) {
                                    changesPresent = true;
                                }
                            }

                        }

                        //check if item is marked as deleted in backup
                        if (!exists) {
                            for (DeletedRecord deletedRecord : deletedRecordsOnline) {
                                if (TextUtils.equals(deletedRecord.mRecordId, localFolder.mId)) {
                                    if (deletedRecord.mDeleted > localFolder.mLastModified) {
                                        foldersToDelete.add(localFolder);
                                        Utils.Companion.log("online Folder deleted recently : " + deletedRecord.mRecordId);
                                        // Marking it found keeps a folder deleted online from
                                        // being counted as a local addition below.
                                        exists = true;
                                    }
                                }
                            }
                        }

                        if (!exists) {
                            changesPresent = true;
                        }
                    }

                    //scan if any folder has been deleted locally
                    for (DocItem onlineFolder : onlineFolders) {
                        // An online folder missing locally is pulled back into foldersToUpdate
                        // unless a local deletion record is newer than its last edit. Example:
                        // online modified 200 with a local deletion at 180 is re-added; with the
                        // deletion at 250 it stays gone.
                        boolean exists = false;


                        //added or removed folder?
                        for (DocItem localFolder : localFolders) {
                            if (TextUtils.equals(onlineFolder.mId, localFolder.mId)) {
                                Utils.Companion.log("Folder found in both places : " + onlineFolder.mId);
                                exists = true;
                            }
                        }

                        //check if folder is present in deletedlist
                        if (!exists) {
                            boolean deleted = false;
                            for (DeletedRecord record : deletedRecordsLocal) {
                                if (TextUtils.equals(record.mRecordId, onlineFolder.mId)) {
                                    if (record.mDeleted > onlineFolder.mLastModified) {
                                        Utils.Companion.log("Folder deleted locally  : " + onlineFolder.mId);
                                        deleted = true;
                                        // One newer deletion record is enough to skip the folder.
                                        break;
                                    }
                                }
                            }
                            if (!deleted) {
                                foldersToUpdate.add(onlineFolder);
                                Utils.Companion.log("new candidate : " + onlineFolder.mId);
                            }
                        }
                    }

                    //scan if any file has been deleted online locally
                    for (DeletedRecord localDeletedRecord : deletedRecordsLocal) {

                        // A local deletion record absent from the backup, or carrying a different
                        // time, means the backup is stale, so an upload is flagged.
                        boolean exists = false;
                        //find out if record has been deleted online
                        for (DeletedRecord onlineDeletedrecord : deletedRecordsOnline) {
                            if (TextUtils.equals(localDeletedRecord.mRecordId, onlineDeletedrecord.mRecordId)) {
                                exists = true;

                                //newer version of record deleted locally?
                                if (localDeletedRecord.mDeleted != onlineDeletedrecord.mDeleted) {
                                    changesPresent = true;
                                }
                            }
                        }

                        if (!exists) {
                            //folder deleted locally but not online
                            changesPresent = true;
                        }

                    }


                    //
                    // SYNCHRONISING FOLDERS TO LOCAL =====================================================
                    //
                    db.syncFolders(foldersToUpdate, foldersToDelete);

                    // syncFolders on the line above has already applied the pulled and deleted
                    // folders to the local database.
                    localBroadcastManager.sendBroadcast(new Intent(DB_UPLOADING_DATA));
                }

            }


            Utils.Companion.log("sync : " +
                    "\nLocal Folders to update : " + foldersToUpdate.size() +
                    "\nLocal Folders to delete : " + foldersToDelete.size() +
                    "\nLocal changes detected : " + changesPresent +
                    "\nFirst Upload : " + (mDbFile == null)

            );

            // Any pulled or deleted folder also makes the merged local file differ from the
            // backup, so it is uploaded. Example: on the first run mDbFile is null, so the upload
            // always happens.
            isUploadToDropboxNeeded = foldersToDelete.size() != 0 || foldersToUpdate.size() != 0 || mDbFile == null || changesPresent;

            //
            // SYNCHRONISING FOLDERS TO ONLINE ======================================================
            //
            if(isUploadToDropboxNeeded || documentsChangesPresent){
                // Document changes alone also trigger the upload, because documents and folders
                // share the one database file.
                upload();
            }else {
                Utils.Companion.log("No change in data - not uploading data");
            }






            //if sync completed then upload all attachments to Dropbox if needed
            if (mCompleteSyncSelected) {
                // Relies on mOnlineFilesList having been filled by the searchForDB call at the
                // start of this run.
                syncAttachments(db);
            } else {
                Utils.Companion.log("Not syncing attachments");
            }




            //Now we will update last backup time
            Gson gson = new GsonBuilder().create();
            // Needed again because the temp folder is only created above when a remote backup
            // existed.
            tempLocalStorageFolder.mkdirs();
            File timeFile = new File(tempLocalStorageFolder, "time.json");
            Writer writer = new FileWriter(timeFile.getAbsolutePath());
            // Gson writes this as a JSON object whose time field is epoch milliseconds.
            BackupTime backupTime = new BackupTime(System.currentTimeMillis());
            gson.toJson(backupTime, writer);
            writer.close();
            // Overwrites /time.json on every successful run; searchForDB keeps this name out of
            // the attachment map, so it is never deleted as unwanted.
            createOrUpdateDriveFile(timeFile);


        } catch (FileNotFoundException e) {
            Utils.Companion.log("File not found exception : " + e.getMessage());
            e.printStackTrace();
            return false;
        } catch (DbxException e) {
            Utils.Companion.log("DbxException : " + e.getMessage());
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            Utils.Companion.log("IOException : " + e.getMessage());
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the main thread after doInBackground returns its true or false result.
        Utils.Companion.log(result ? "Dropbox sync success" : "Dropbox sync failed");

        if (result) {
            localBroadcastManager.sendBroadcast(new Intent(DB_SYNC_SUCCESS));
        } else {
            localBroadcastManager.sendBroadcast(new Intent(DB_SYNC_FAILED));
        }

        super.onPostExecute(result);
    }


    /**
     * Replaces the remote database with the local database file. OVERWRITE mode replaces an
     * existing copy, so the old backup stays until the new one is stored.
     */
    void upload() throws IOException, DbxException {
        Utils.Companion.log("Uploading database to Dropbox...");


        // Opening a readable database yields the path of the live database file, whose raw bytes
        // are then streamed.
        NewDBManager db = new NewDBManager(mContext);

        FileInputStream fis = new FileInputStream(db.getReadableDatabase().getPath());

        // Stored at the root under DATABASE_NAME, the exact name searchForDB matches on the next
        // run.
        mDbxClient.files().uploadBuilder("/" + NewDBManager.DATABASE_NAME)
                .withMode(WriteMode.OVERWRITE)
                .uploadAndFinish(fis);
        fis.close();
        db.close();
    }


    /**
     * Uploads any local file to the Dropbox root under its bare name, overwriting an existing one;
     * attachments therefore share the root namespace with the database and time.json.
     */
    void createOrUpdateDriveFile(File file) throws IOException, DbxException {
        FileInputStream fileInputStream = new FileInputStream(file.getAbsolutePath());
        mDbxClient.files().uploadBuilder("/" + file.getName())
                .withMode(WriteMode.OVERWRITE)
                .uploadAndFinish(fileInputStream);
        fileInputStream.close();
    }


    /**
     * Maintain a list of local and online attachments.
     * Check if update of any locally added attachment is required.
     */
    void syncAttachments(NewDBManager db) throws IOException, DbxException {
        // Reads local documents after syncDocuments has merged them, so attachment references
        // pulled from the backup are included.
        ArrayList<DocItem> docs = db.loadDocuments();
        ArrayList<String>totalAttachments = new ArrayList<>();
        // Attachment files live in the app's external files folder "docs", matched to references
        // by bare file name.
        File attachmentsFolder = mContext.getExternalFilesDir("docs");
        if (!attachmentsFolder.exists()) {
            attachmentsFolder.mkdirs();
        }
        // Listed before any download, so the cleanup pass below only sees files that were already
        // present.
        File[] files = attachmentsFolder.listFiles();
        HashMap<String,String> attachmentsToBeDownloaded = new HashMap<>();
        ArrayList<String>attachmentsToBeUploaded = new ArrayList<>();

        //get pipe separated list of every file present online or local, create a big list
        for (DocItem doc : docs) {
            // mFiles is pipe separated; the pipe is escaped because split takes a regex, and empty
            // pieces are skipped. Example: "a.jpg||b.jpg" gives a.jpg and b.jpg.
            for (String filename : doc.mFiles.split("\\|")) {
                if(!TextUtils.isEmpty(filename)){
                    totalAttachments.add(filename);
                }
            }

        }
        Utils.Companion.log("totalAttachments - " + totalAttachments.size());



        //
        //in a hashmap, online path + attachment name of attachments missing locally
        //
        for (String filename:totalAttachments) {
            File attachment = new File(attachmentsFolder,filename);


            // A referenced file absent locally is downloaded only if the root listing has one of
            // that name.
            if(!attachment.exists()){
                //doc is missing

                if(mOnlineFilesList.get(attachment.getName()) != null) {
                    Metadata onlineAttachment = mOnlineFilesList.get(attachment.getName());
                    //we need to download this attachment
                    attachmentsToBeDownloaded.put(onlineAttachment.getPathLower(),onlineAttachment.getName());
                }else{
                    //attachment missing at both places
                    Utils.Companion.log("Attachment missing in both places : " + attachment.getName());
                }
            }
        }
        downloadAttachments(attachmentsToBeDownloaded);

        //
        //now scan for locally added attachments that needs to be uploaded
        //
        for (String filename : totalAttachments) {
            // Names not listed online are uploaded; a name missing in both places reaches
            // uploadAttachments, where its FileNotFoundException is logged and skipped.
            if(mOnlineFilesList.get(filename) == null) {
                //we need to upload this attachment
                attachmentsToBeUploaded.add(filename);
            }
        }
        uploadAttachments(attachmentsToBeUploaded);


        //delete unwanted local files
        for (File file : files) {
            // Local files in docs that no document references are removed.
            if(!totalAttachments.contains(file.getName())){
                file.delete();
            }
        }

        //delete unwanted online files
        deleteUnwantedOnlineFiles(totalAttachments);



    }

    /**
     * Downloads each lower-cased path key into docs under the mapped file name, broadcasting
     * progress before each file; any failure propagates and ends the sync.
     */
    void downloadAttachments(HashMap<String, String> attachmentsToBeDownloaded) throws IOException, DbxException {
        Utils.Companion.log("Attachments to download : " + attachmentsToBeDownloaded.size());
        File attachmentsFolder = mContext.getExternalFilesDir("docs");

        // One Intent is reused and its extras overwritten each turn; current is 1-based. Example:
        // three files broadcast current 1, 2, 3 with total 3.
        Intent intent = new Intent(DB_DOWNLOADING_ATTACHMENTS);
        intent.putExtra("total", attachmentsToBeDownloaded.size());
        int count = 0;
        Iterator<String> keys = attachmentsToBeDownloaded.keySet().iterator();
        while (keys.hasNext()) {
            count++;
            intent.putExtra("current", count);
            localBroadcastManager.sendBroadcast(intent);

            String pathLower = keys.next();
            String fileName = attachmentsToBeDownloaded.get(pathLower);
            Utils.Companion.log("Downloading file " + fileName + " " + count + " out of " + attachmentsToBeDownloaded.size());

            File downloadedFile = new File(attachmentsFolder, fileName);
            FileOutputStream fos = new FileOutputStream(downloadedFile);
            mDbxClient.files().download(pathLower).download(fos);
            fos.close();
            Utils.Companion.log("Downloading success");
        }

    }

    void uploadAttachments(ArrayList<String> attachmentsToBeUploaded) throws IOException, DbxException {
        Utils.Companion.log("Attachments to upload : " + attachmentsToBeUploaded.size());
        File attachmentsFolder = mContext.getExternalFilesDir("docs");


        int count = 0;

        Intent intent = new Intent(DB_UPLOADING_ATTACHMENTS);
        intent.putExtra("total", attachmentsToBeUploaded.size());

        for (String filename : attachmentsToBeUploaded) {

            count++;
            intent.putExtra("current", count);
            Utils.Companion.log("Uploading file - " + filename + " " + count + " out of " + attachmentsToBeUploaded.size());
            localBroadcastManager.sendBroadcast(intent);


            File attachment = new File(attachmentsFolder, filename);
            // Only a missing local file is caught and skipped; other upload failures propagate and
            // end the sync as failed.
            try {
                createOrUpdateDriveFile(attachment);
            }catch (FileNotFoundException e){
                Utils.Companion.log("FileNotFoundException uploading file to Dropbox " + e.getMessage());
                e.printStackTrace();
            }

            Utils.Companion.log("Uploading success - " + filename);
        }

    }

    /**
     * Deletes every listed root file that no local document references; the database and time.json
     * are never in mOnlineFilesList, so they are never deleted here.
     */
    void deleteUnwantedOnlineFiles(ArrayList<String> totalAttachments) throws DbxException {
        Iterator<String> keys = mOnlineFilesList.keySet().iterator();
        while (keys.hasNext()) {

            String filename = keys.next();
            if (totalAttachments.contains(filename)) {
                //valid filename
            } else {
                Utils.Companion.log("delete online attachment: " + filename);

                Metadata driveFile = mOnlineFilesList.get(filename);
                mDbxClient.files().delete(driveFile.getPathLower());
            }
        }
    }


    /**
     * Splits a pipe-separated string with StringTokenizer, which drops empty tokens; null gives an
     * empty list, and an empty string makes nextToken throw, which is swallowed, so it also gives
     * an empty list.
     */
    private ArrayList<String> loadAttachments(String files) {
        ArrayList<String> attachments = new ArrayList<>();
        StringTokenizer tokenizer;


        if (files != null) {
            tokenizer = new StringTokenizer(files, "|");
            do {
                try {
                    attachments.add(tokenizer.nextToken());
                } catch (Exception e) {
                }
            } while (tokenizer.hasMoreTokens());
        }
        return attachments;
    }


    /**
     * Reads every page of the root listing. The entry named like the database is returned, and
     * every other file but time.json is stored by name as an online attachment. Returns null if
     * nothing matched; a failed listing throws.
     */
    Metadata searchForDB() throws DbxException {
        Metadata dbFile = null;
        try {
            Utils.Companion.log("searching for backup...");

            // An empty path means the app's root folder in the Dropbox API.
            ListFolderResult result = mDbxClient.files().listFolder("");
            List<Metadata> entries = new ArrayList<>(result.getEntries());
            // Follows the cursor until getHasMore is false, so large folders are read in full.
            while (result.getHasMore()) {
                result = mDbxClient.files().listFolderContinue(result.getCursor());
                entries.addAll(result.getEntries());
            }

            Utils.Companion.log("file count : " + entries.size());
            for (Metadata metadata : entries) {
                if (NewDBManager.DATABASE_NAME.equals(metadata.getName())) {
                    Utils.Companion.log("Found old backup...");
                    dbFile = metadata;
                } else if (metadata instanceof FileMetadata && !"time.json".equals(metadata.getName())) {
                    mOnlineFilesList.put(metadata.getName(), metadata);
                }
                Utils.Companion.log(String.format("Found file: %s\n",
                        metadata.getName()));
            }

        } catch (DbxException e) {
            e.printStackTrace();
            throw e;
        }

        return dbFile;
    }



    /**
     * Applies the same three-pass timestamp comparison as the folder merge to documents and writes
     * pulled and deleted documents through syncDocs. Returns true when either side has data the
     * other lacks; a null onlineDB returns false and changes nothing.
     */
    boolean syncDocuments(SQLiteDatabase onlineDB, NewDBManager db){

        ArrayList<DocItem> onlineDocs;
        ArrayList<DeletedRecord> deletedRecordsOnline;
        boolean  onlineDocsToBeUpdated = false;
        boolean localDocsToBeUpdated = false;
        ArrayList<DocItem> localDocs;
        ArrayList<DeletedRecord> deletedRecordsLocal;
        ArrayList<DocItem> onlineDocsToUpdate = new ArrayList<>();
        ArrayList<DocItem> onlineDocsToDelete = new ArrayList<>();


        if(onlineDB != null){

            //load docs from the online db
            onlineDocs = db.loadDocumentsFromCursor(onlineDB);
            Utils.Companion.log("no. of docs online : " + onlineDocs.size());

            // get deleted docs
            deletedRecordsOnline = db.loadDeletedDocsFromCursor(onlineDB);
            Utils.Companion.log("no. of docs deleted online : " + deletedRecordsOnline.size());

            //UPDATING ONLINE DB ============================================================

            // get all local docs
            localDocs = db.loadDocuments();
            Utils.Companion.log("no. of local docs : " + localDocs.size());

            //get all deleted files locally
            deletedRecordsLocal =db.loadDeletedDocsFromCursor(null);
            Utils.Companion.log("no. of docs deleted locally : " + deletedRecordsLocal.size());


            //iterate local docs and decide if update is necessary
            boolean exists;
            for (DocItem localDoc : localDocs) {
                exists = false;

                //check if doc and id matches. if so then check version
                for (DocItem onlineDoc : onlineDocs) {
                    if (TextUtils.equals(onlineDoc.mId, localDoc.mId)) {
                        exists = true;

                        //we have same doc in both places. check version
                        if (onlineDoc.mLastModified > localDoc.mLastModified) {
                            Utils.Companion.log("online doc updated recently : " + onlineDoc.mId + " - " + onlineDoc.name);
                            onlineDocsToUpdate.add(onlineDoc);
                            onlineDocsToBeUpdated = true;
                        }

                        //is local doc newer?
                        if (localDoc.mLastModified > onlineDoc.mLastModified) {
                            localDocsToBeUpdated = true;
                        }
                    }
                }

                //check if item is marked as deleted in backup
                if (!exists) {
                    for (DeletedRecord deletedRecord : deletedRecordsOnline) {
                        if (TextUtils.equals(deletedRecord.mRecordId, localDoc.mId)) {
                            if (deletedRecord.mDeleted > localDoc.mLastModified) {
                                onlineDocsToDelete.add(localDoc);
                                Utils.Companion.log("online doc deleted recently : " + deletedRecord.mRecordId);
                                onlineDocsToBeUpdated = true;
                                // Marking it found keeps a document deleted online from being
                                // taken as a local addition.
                                exists = true;
                            }
                        }
                    }
                }

                if (!exists) {
                    //doc is new locally
                    localDocsToBeUpdated = true;
                }
            }


            // check if any doc has been deleted or added locally
            for (DocItem onlineDoc : onlineDocs) {
                exists = false;

                //added or removed stuff locally?
                for (DocItem localDoc : localDocs) {
                    if (TextUtils.equals(onlineDoc.mId, localDoc.mId)) {
                        Utils.Companion.log("doc found in both places : " + onlineDoc.mId + " - " + onlineDoc.name);
                        exists = true;
                    }
                }

                //check if doc is present in deletedlist
                if (!exists) {
                    boolean deleted = false;
                    for (DeletedRecord record : deletedRecordsLocal) {
                        if (TextUtils.equals(record.mRecordId, onlineDoc.mId)) {
                            if (record.mDeleted > onlineDoc.mLastModified) {
                                Utils.Companion.log("doc deleted locally  : " + onlineDoc.mId);
                                deleted = true;
                                // A local deletion newer than the online copy means the backup
                                // still holds a document that should go, so an upload is needed.
                                localDocsToBeUpdated = true;
                                break;
                            }
                        }
                    }
                    if (!deleted) {
                        // Online documents not deleted locally are restored, including ones never
                        // seen locally before.
                        onlineDocsToUpdate.add(onlineDoc);
                        Utils.Companion.log("new candidate doc : " + onlineDoc.mId);
                        onlineDocsToBeUpdated = true;
                    }
                }
            }

            //scan if any file has been deleted online locally
            for (DeletedRecord localDeletedRecord : deletedRecordsLocal) {

                exists = false;
                //find out if record has been deleted online
                for (DeletedRecord onlineDeletedrecord : deletedRecordsOnline) {
                    if (TextUtils.equals(localDeletedRecord.mRecordId, onlineDeletedrecord.mRecordId)) {
                        exists = true;

                        //newer version of record deleted locally?
                        if (localDeletedRecord.mDeleted != onlineDeletedrecord.mDeleted) {
                            // Differing deletion times mean the backup's deletion record is out of
                            // date.
                            localDocsToBeUpdated = true;
                        }
                    }
                }

                if (!exists) {
                    //doc deleted locally but not online
                    localDocsToBeUpdated = true;
                }

            }

            // Both lists are applied to the local database before the folder merge runs.
            db.syncDocs(onlineDocsToUpdate, onlineDocsToDelete);

        }

        // One flag covers both directions, because doInBackground uploads the merged file whenever
        // either is set.
        return localDocsToBeUpdated || onlineDocsToBeUpdated;

    }





    /**
     * Serialized by Gson into time.json; time holds epoch milliseconds.
     */
    static class BackupTime{
        public long time = 0;
        BackupTime(long currentTime){
            time = currentTime;
        }
    }
}
