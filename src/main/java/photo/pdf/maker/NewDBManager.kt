/*
 * Keeps a local SQLite store of folders and documents, plus a table of deleted ids, and turns its
 * rows into DocItem and DeletedRecord objects. The helper creates three tables on first open.
 * Folder rows hold an id, a name and a modified time. Document rows add a parent folder id and a
 * files string. Deleted rows hold an id, a type (1 for a folder, 2 for a document) and a deletion
 * time. Load methods read whole tables, add, update and delete methods change single rows matched
 * on the _id key, and the delete and sync methods also keep the deleted table in step.
 */
package photo.pdf.maker

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import photo.pdf.maker.model.DeletedRecord
import photo.pdf.maker.model.DocItem
import photo.pdf.maker.model.Document
import photo.pdf.maker.model.Folder

/**
 * Opens the database file named by DATABASE_NAME at schema version 2. onCreate runs only when that
 * file does not exist yet, so it builds the tables a fresh install starts with.
 */
class NewDBManager(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, 2) {

    /**
     * Table name for folder rows: _id, modified and name.
     */
    val TABLE_FOLDERS = "folder"

    /**
     * Table name for document rows, keyed by _id. Their parent column holds a folder's _id.
     */
    val TABLE_DOCUMENTS = "documents"

    /**
     * Table name for deletion records. Each id appears at most once because _id is the primary
     * key.
     */
    val TABLE_DELETED_DOC = "current_doc"

    /**
     * Columns declared LONG get numeric affinity in SQLite, so millisecond timestamps are stored
     * as integers.
     */
    override fun onCreate(db: SQLiteDatabase?) {
        db?.execSQL("create table $TABLE_FOLDERS($COLUMN_ID TEXT PRIMARY KEY,$COLUMN_MODIFIED LONG,$COLUMN_NAME TEXT)")
        // Because _id is the primary key, a second plain insert with an existing id fails;
        // SQLiteDatabase.insert then returns -1 and the stored row stays as it was.
        db?.execSQL("create table $TABLE_DOCUMENTS($COLUMN_ID TEXT PRIMARY KEY,$COLUMN_NAME TEXT,$COLUMN_PARENT TEXT,$COLUMN_FILES TEXT,$COLUMN_MODIFIED LONG,$COLUMN_ADDED LONG)")
        db?.execSQL("create table $TABLE_DELETED_DOC($COLUMN_ID TEXT PRIMARY KEY,$COLUMN_TYPE INTEGER,$COLUMN_DELETED LONG)")
    }

    /**
     * Looks up one document by id and returns its parent column. Returns an empty string when no
     * document has that id.
     */
    fun getParentId(docId: String?): String {
        val selection = "$COLUMN_ID = ?"
        val selectionArgs = arrayOf(docId)
        val query = readableDatabase?.query(TABLE_DOCUMENTS, null, selection, selectionArgs, null, null, null)
        var parentId = ""
        if (query != null) {
            if (query.moveToFirst()) {
                val columnIndex = query.getColumnIndexOrThrow(COLUMN_PARENT)
                parentId = query.getString(columnIndex)
            }
            query.close()
        }
        return parentId
    }

    /**
     * Passes the open readable database, so loadFoldersFromCursor takes its non-null branch.
     */
    fun loadFolders(): ArrayList<DocItem> {
        return loadFoldersFromCursor(this.readableDatabase)
    }

    fun loadDocuments(): ArrayList<DocItem> {
        return loadDocumentsFromCursor(this.readableDatabase)
    }

    /**
     * Reads every folder row, sorted by name with SQLite's default BINARY collation, so uppercase
     * sorts first: "Zoo" comes before "apple". A null database argument falls back to this
     * helper's readableDatabase.
     */
    fun loadFoldersFromCursor(database: SQLiteDatabase?): ArrayList<DocItem> {
        var cursor: Cursor? = null
        cursor = if (database == null) {
            readableDatabase?.query(TABLE_FOLDERS, null, null, null, null, null, "$COLUMN_NAME ASC")

        } else {
            database.query(TABLE_FOLDERS, null, null, null, null, null, "$COLUMN_NAME ASC")

        }
        // Column indexes are resolved once, before the loop. getColumnIndexOrThrow throws if a
        // column is missing from the table.
        val columnIndex = cursor?.getColumnIndexOrThrow(COLUMN_ID)
        val columnNames = cursor?.getColumnIndexOrThrow(COLUMN_NAME)
        val columnDate = cursor?.getColumnIndexOrThrow(COLUMN_MODIFIED)
        var folderList = java.util.ArrayList<DocItem>()
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    val folder = DocItem()
                    folder.mId = cursor.getString(columnIndex!!)
                    folder.name = cursor.getString(columnNames!!)
                    folder.mLastModified = cursor.getLong(columnDate!!)
                    // Type 1 marks a folder. syncFolders copies itemType into the deleted table,
                    // and deleteFolder writes the same value.
                    folder.itemType = 1
                    folderList.add(folder)
                } while (cursor.moveToNext())
            }
        }
        cursor?.close()
        return folderList
    }

    /**
     * Counts document rows by running a full query. use closes the cursor even if counting throws;
     * the !! throws if no database handle was returned.
     */
    fun getDocumentCount(): Int {
        val query = this.readableDatabase?.query(
            TABLE_DOCUMENTS,
            null,
            null,
            null,
            null,
            null,
            null
        )
        return query!!.use { it.count }
    }

    /**
     * Same flow as loadFoldersFromCursor, but for documents. Each row also carries its parent id
     * and files string; the added column is not read.
     */
    fun loadDocumentsFromCursor(database: SQLiteDatabase?): ArrayList<DocItem> {
        var cursor: Cursor? = null
        cursor = if (database == null) {
            readableDatabase?.query(TABLE_DOCUMENTS, null, null, null, null, null, "$COLUMN_NAME ASC")

        } else {
            database.query(TABLE_DOCUMENTS, null, null, null, null, null, "$COLUMN_NAME ASC")

        }
        val columnIndex = cursor?.getColumnIndexOrThrow(COLUMN_ID)
        val columnNames = cursor?.getColumnIndexOrThrow(COLUMN_NAME)
        val columnDate = cursor?.getColumnIndexOrThrow(COLUMN_MODIFIED)
        val columnParent = cursor?.getColumnIndexOrThrow(COLUMN_PARENT)
        val columnFiles = cursor?.getColumnIndexOrThrow(COLUMN_FILES)

        var documentList = java.util.ArrayList<DocItem>()
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    val document = DocItem()
                    document.mId = cursor.getString(columnIndex!!)
                    document.name = cursor.getString(columnNames!!)
                    // Type 2 marks a document, matching the type written by deleteDocument and
                    // deleteDocuments.
                    document.itemType = 2
                    document.mParentId = cursor.getString(columnParent!!)
                    document.mLastModified = cursor.getLong(columnDate!!)
                    document.mFiles = cursor.getString(columnFiles!!)
                    documentList.add(document)
                    // Logs every loaded document with its parent, one line per row.
                    Utils.log("doc name : " + document.name + " parent : " + document.mParentId)
                } while (cursor.moveToNext())
            }
        }
        cursor?.close()
        return documentList
    }

    /**
     * Returns all deletion records. No ORDER BY is given, so row order is whatever SQLite yields.
     */
    fun loadDeletedDocs(): ArrayList<DeletedRecord> {
        return loadDeletedDocsFromCursor(this.readableDatabase)
    }

    fun loadDeletedDocsFromCursor(database: SQLiteDatabase?): ArrayList<DeletedRecord> {
        var cursor: Cursor? = null
        cursor = if (database == null) {
            readableDatabase?.query(TABLE_DELETED_DOC, null, null, null, null, null, null)
        } else {
            database.query(TABLE_DELETED_DOC, null, null, null, null, null, null)
        }
        // Indexes for the id, type and deletion-time columns, resolved once before the loop.
        val columnIndex = cursor?.getColumnIndexOrThrow(COLUMN_ID)
        val columnType = cursor?.getColumnIndexOrThrow(COLUMN_TYPE)
        val columnDeleted = cursor?.getColumnIndexOrThrow(COLUMN_DELETED)
        var deletedList = java.util.ArrayList<DeletedRecord>()
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    val record = DeletedRecord()
                    record.mRecordId = cursor.getString(columnIndex!!)
                    record.mDeleted = cursor.getLong(columnDeleted!!)
                    record.mType = cursor.getInt(columnType!!)
                    deletedList.add(record)
                } while (cursor.moveToNext())
            }
        }
        cursor?.close()
        return deletedList
    }

    /**
     * Reads the same table through the same method as loadDeletedDocs, so both return the same
     * rows.
     */
    fun loadDeletedFiles(): ArrayList<DeletedRecord> {
        return loadDeletedDocsFromCursor(this.readableDatabase)
    }

    /**
     * Removes every deletion record. updateFolders, updateDocuments and updateDeleted each call
     * this before inserting.
     */
    fun clearDeletedRecords() {
        readableDatabase?.execSQL("DELETE from $TABLE_DELETED_DOC")
    }

    /**
     * Empties the folder table without writing deletion records, unlike deleteFolder.
     */
    fun clearFolders() {
        readableDatabase?.execSQL("DELETE from $TABLE_FOLDERS")
    }

    /**
     * Empties the document table without writing deletion records, unlike deleteDocument.
     */
    fun clearDocuments() {
        readableDatabase?.execSQL("DELETE from $TABLE_DOCUMENTS")
    }

    /**
     * Has an empty body. Opening a database built at a lower version therefore only raises its
     * stored version; existing tables and rows stay as they are.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {}

    /**
     * Clears the deleted table, then inserts each folder. Insert never replaces: if id "a" already
     * exists, that insert returns -1 and the old name and time for "a" remain.
     */
    fun updateFolders(items: ArrayList<Folder>) {
        clearDeletedRecords()
        val size = items.size
        for (i in 0 until size) {
            val folder = items[i]
            val contentValues = ContentValues()
            contentValues.put(COLUMN_ID, folder.mId)
            contentValues.put(COLUMN_MODIFIED, folder.mModified)
            contentValues.put(COLUMN_NAME, folder.mName)
            readableDatabase?.insert(TABLE_FOLDERS, null, contentValues)
        }
    }

    /**
     * Clears the deleted table, then inserts each document with id, name, parent and modified. The
     * files and added columns of the new rows are left NULL, and existing ids are kept unchanged,
     * as in updateFolders.
     */
    fun updateDocuments(items: ArrayList<Document>) {
        clearDeletedRecords()
        val size = items.size
        for (i in 0 until size) {
            val document = items[i]
            val contentValues = ContentValues()
            contentValues.put(COLUMN_ID, document.mId)
            contentValues.put(COLUMN_NAME, document.mName)
            contentValues.put(COLUMN_PARENT, document.mParent)
            contentValues.put(COLUMN_MODIFIED, document.mModified)
            readableDatabase?.insert(TABLE_DOCUMENTS, null, contentValues)
        }
    }

    /**
     * Replaces all deletion records with the given ids. Only _id is written, so type and deleted
     * stay NULL in these rows.
     */
    fun updateDeleted(items: ArrayList<String>) {
        clearDeletedRecords()
        val size = items.size
        for (i in 0 until size) {
            val id = items[i]
            val contentValues = ContentValues()
            contentValues.put(COLUMN_ID, id)
            readableDatabase?.insert(TABLE_DELETED_DOC, null, contentValues)
        }
    }

    /**
     * Sets a document's parent folder id. Returns the number of rows changed: 1 when the id
     * exists, 0 when it does not. Returns null only when no database handle is returned.
     */
    fun updateParent(docId: String?, parentId: String): Int? {
        val selectionArgs = arrayOf(docId)
        val contentValues = ContentValues()
        contentValues.put(COLUMN_PARENT, parentId)
        // The return inside also exits the function with the update count, so the later return
        // null runs only when the call chain yields null.
        readableDatabase?.update(
            TABLE_DOCUMENTS,
            contentValues,
            "$COLUMN_ID = ?",
            selectionArgs
        )?.also { return it }
        return null
    }

    /**
     * Rewrites a folder's name and modified time, matched by its id. The return value follows the
     * same rule as updateParent.
     */
    fun updateFolder(folder: DocItem): Int? {
        val selectionArgs = arrayOf(folder.mId)
        val contentValues = ContentValues()
        contentValues.put(COLUMN_MODIFIED, folder.mLastModified)
        contentValues.put(COLUMN_NAME, folder.name)
        readableDatabase?.update(
            TABLE_FOLDERS,
            contentValues,
            "$COLUMN_ID = ?",
            selectionArgs
        )?.also { return it }
        return null
    }

    /**
     * Exact, case-sensitive match on the document name under the default collation: stored "Scan"
     * does not match "scan".
     */
    fun isDocPresent(name: String): Boolean {
        val selectionArgs = arrayOf(name)
        val query = readableDatabase?.query(
            TABLE_DOCUMENTS,
            null,
            "$COLUMN_NAME = ?",
            selectionArgs,
            null,
            null,
            null
        )
        if (query != null) {
            return query.use { it.count > 0 }
        }
        return false
    }

    /**
     * Collects every document name in table order. Only the name column is fetched.
     */
    fun getDocNames():java.util.ArrayList<String> {
        val columns = arrayOf(COLUMN_NAME)
        val cursor = readableDatabase?.query(TABLE_DOCUMENTS, columns, null, null, null, null, null)
      var names = java.util.ArrayList<String>()
        if (cursor != null) {
            // The count check is needed because do-while reads once before calling moveToNext. On
            // an empty cursor that first read would come from an invalid position.
            if (cursor.count > 0) {
                cursor.moveToFirst()
                val nameVal = cursor.getColumnIndex(COLUMN_NAME)
                do {
                    names.add(cursor.getString(nameVal))
                } while (cursor.moveToNext())
            }

        }
        cursor?.close()
        return names
    }

    /**
     * True when at least one document row has this folder id as its parent.
     */
    fun  containsDocs( folderId :String) : Boolean {
        val selectionArgs = arrayOf(folderId)
        val query = readableDatabase?.query(
            TABLE_DOCUMENTS,
            null,
            "$COLUMN_PARENT = ?",
            selectionArgs,
            null,
            null,
            null
        )
        if (query != null){
            return query.use { it.count > 0 }
        }
        return false
    }

    /**
     * Exact, case-sensitive name match against folders, same rule as isDocPresent.
     */
    fun isFolderPresent(name: String): Boolean {
        val selectionArgs = arrayOf(name)
        val query = readableDatabase?.query(
            TABLE_FOLDERS,
            null,
            "$COLUMN_NAME = ?",
            selectionArgs,
            null,
            null,
            null
        )
        if (query != null) {
            return query.use { it.count > 0 }
        }
        return false
    }

    /**
     * Removes the folder row, then records its id with type 1 and the current time. Documents
     * whose parent is this id are not touched. If the id is already in the deleted table, the
     * insert fails and the earlier time is kept.
     */
    fun deleteFolder(id: String) {
        val selectionArgs = arrayOf(id)
        readableDatabase?.delete(TABLE_FOLDERS, "$COLUMN_ID = ?", selectionArgs)
        val contentValues = ContentValues()
        contentValues.put(COLUMN_ID, id)
        contentValues.put(COLUMN_DELETED, System.currentTimeMillis())
        contentValues.put(COLUMN_TYPE, 1)
        readableDatabase?.insert(TABLE_DELETED_DOC, null, contentValues)
    }

    /**
     * Removes the document row and records its id with type 2 and the current time. The same
     * duplicate-id rule applies as in deleteFolder.
     */
    fun deleteDocument(id: String) {
        val selectionArgs = arrayOf(id)
        readableDatabase?.delete(TABLE_DOCUMENTS, "$COLUMN_ID = ?", selectionArgs)
        val contentValues = ContentValues()
        contentValues.put(COLUMN_ID, id)
        contentValues.put(COLUMN_DELETED, System.currentTimeMillis())
        contentValues.put(COLUMN_TYPE, 2)
        readableDatabase?.insert(TABLE_DELETED_DOC, null, contentValues)
    }


    /**
     * Deletes each id in turn. currentTimeMillis is read per id, so records in one batch can carry
     * different times.
     */
    fun deleteDocuments(ids: java.util.ArrayList<String>) {
        ids.forEach { id ->
            val selectionArgs = arrayOf(id)
            readableDatabase?.delete(TABLE_DOCUMENTS, "$COLUMN_ID = ?", selectionArgs)
            val contentValues = ContentValues()
            contentValues.put(COLUMN_ID, id)
            contentValues.put(COLUMN_DELETED, System.currentTimeMillis())
            contentValues.put(COLUMN_TYPE, 2)
            readableDatabase?.insert(TABLE_DELETED_DOC, null, contentValues)
        }
    }

    /**
     * Re-inserts saved deletion records one by one, with no transaction. A record whose type or
     * time is null throws at !!, and records before it stay inserted.
     */
    fun addDeleted(ids : java.util.ArrayList<DeletedRecord>)  {
        ids.forEach { record ->
            addDeleted(record.mRecordId, record.mType!!, record.mDeleted!!)
        }
    }

    /**
     * Writes one deletion record with a given type and time. It fails quietly (insert returns -1)
     * if the id is already recorded.
     */
    fun addDeleted(id : String, type : Int, deletedTime : Long) {
        val contentValues = ContentValues()
        contentValues.put(COLUMN_ID, id)
        contentValues.put(COLUMN_TYPE, type)
        contentValues.put(COLUMN_DELETED, deletedTime)
        readableDatabase?.insert(TABLE_DELETED_DOC, null, contentValues)
    }


    /**
     * Rewrites name, parent, modified and files for the document with this id. The _id and added
     * columns are left as they are.
     */
    fun updateDocument(document: DocItem): Int? {
        val selectionArgs = arrayOf(document.mId)
        val contentValues = ContentValues()
        contentValues.put(COLUMN_NAME, document.name)
        contentValues.put(COLUMN_PARENT, document.mParentId)
        contentValues.put(COLUMN_MODIFIED, document.mLastModified)
        contentValues.put(COLUMN_FILES, document.mFiles)
        readableDatabase?.update(
            TABLE_DOCUMENTS,
            contentValues,
            "$COLUMN_ID = ?",
            selectionArgs
        )?.also { return it }
        return null
    }

    /**
     * Updates only the files string and modified time, leaving name and parent unchanged.
     */
    fun updateFilesInDocument(id : String, files : String, modified : Long): Int? {
        val selectionArgs = arrayOf(id)
        val contentValues = ContentValues()
        contentValues.put(COLUMN_MODIFIED, modified)
        contentValues.put(COLUMN_FILES,files)
        readableDatabase?.update(
            TABLE_DOCUMENTS,
            contentValues,
            "$COLUMN_ID = ?",
            selectionArgs
        )?.also { return it }
        return null
    }

    /**
     * Returns the new row id from insert, or -1 when a folder with this id already exists.
     */
    fun addFolder(folder: DocItem): Long? {
        val contentValues = ContentValues()
        contentValues.put(COLUMN_ID, folder.mId)
        contentValues.put(COLUMN_MODIFIED, folder.mLastModified)
        contentValues.put(COLUMN_NAME, folder.name)
        readableDatabase?.insert(TABLE_FOLDERS, null, contentValues)?.let { return it }
        return null
    }

    /**
     * Inserts a full document row. Like addFolder, it returns -1 if the id is already taken.
     */
    fun addDocument(document: DocItem): Long? {
        val contentValues = ContentValues()
        contentValues.put(COLUMN_ID, document.mId)
        contentValues.put(COLUMN_NAME, document.name)
        contentValues.put(COLUMN_PARENT, document.mParentId)
        contentValues.put(COLUMN_MODIFIED, document.mLastModified)
        contentValues.put(COLUMN_FILES, document.mFiles)
        readableDatabase?.insert(TABLE_DOCUMENTS, null, contentValues)?.also {
            return it
        }
        return null
    }

    /**
     * Applies one sync pass to folders. Each item in toBeUpdated is updated in place, or inserted
     * when no row matched. Each item in toBeDeleted is removed and logged in the deleted table
     * with its own itemType. Both loops share one writable handle, which is closed at the end;
     * later calls reopen it through the helper.
     */
    fun syncFolders(toBeUpdated: ArrayList<DocItem>, toBeDeleted: ArrayList<DocItem>) {
        val sqlDb = this.writableDatabase
        for (docItem in toBeUpdated) {
            val docId: String = docItem.mId
            val cvUpdate = ContentValues()
            cvUpdate.put(COLUMN_ID, docItem.mId)
            cvUpdate.put(COLUMN_MODIFIED, docItem.mLastModified)
            cvUpdate.put(COLUMN_NAME, docItem.name)
            val where = "$COLUMN_ID = ?"
            val whereArgs = arrayOf(docId)
            val updateResult = sqlDb.update(TABLE_FOLDERS, cvUpdate, where, whereArgs)
            // Zero rows updated means the id is new locally. For example, folder "f9" is missing,
            // so update returns 0, the row is inserted, and any old deletion record for "f9" is
            // removed so it no longer reads as deleted.
            if (updateResult <= 0) {
                sqlDb.insert(TABLE_FOLDERS, null, cvUpdate)
                // remove it from the deleted records if present
                sqlDb.delete(TABLE_DELETED_DOC, where, whereArgs)
            }

        }
        // The deletion record takes its type from the item itself, which is 1 for folders built by
        // loadFoldersFromCursor.
        for(docItem in toBeDeleted){
            val where = "$COLUMN_ID = ?"
            sqlDb.delete(TABLE_FOLDERS, where, arrayOf(docItem.mId))
            //update deleted files table as well
            val cvDelUpdate = ContentValues()
            cvDelUpdate.put(COLUMN_ID, docItem.mId)
            cvDelUpdate.put(COLUMN_TYPE, docItem.itemType)
            cvDelUpdate.put(COLUMN_DELETED, System.currentTimeMillis())
            sqlDb.insert(TABLE_DELETED_DOC, null, cvDelUpdate)
        }
        sqlDb.close()
    }

    /**
     * Applies one sync pass to documents, following the same update-else-insert and
     * delete-then-record flow as syncFolders. Here all five document fields are written.
     */
    fun syncDocs(toBeUpdated: ArrayList<DocItem>, toBeDeleted: ArrayList<DocItem>) {
        val sqlDb = this.writableDatabase
        for (docItem in toBeUpdated) {
            val docId: String = docItem.mId
            val cvUpdate = ContentValues()
            cvUpdate.put(COLUMN_ID, docItem.mId)
            cvUpdate.put(COLUMN_NAME, docItem.name)
            cvUpdate.put(COLUMN_PARENT, docItem.mParentId)
            cvUpdate.put(COLUMN_MODIFIED, docItem.mLastModified)
            cvUpdate.put(COLUMN_FILES, docItem.mFiles)
            val where = "$COLUMN_ID = ?"
            val whereArgs = arrayOf(docId)
            val updateResult = sqlDb.update(TABLE_DOCUMENTS, cvUpdate, where, whereArgs)
            // A new id is inserted, and its deletion record is removed, so a document restored
            // from elsewhere is no longer listed as deleted.
            if (updateResult <= 0) { // if no row was updated
                sqlDb.insert(TABLE_DOCUMENTS, null, cvUpdate)
                // remove it from the deleted records if present
                sqlDb.delete(TABLE_DELETED_DOC, where, whereArgs)
            }
        }
        // Each removed document is logged with its itemType and the current time. If its id is
        // already recorded, that insert fails and the earlier time stays.
        for (docItem in toBeDeleted) {
            val where = "$COLUMN_ID = ?"
            sqlDb.delete(TABLE_DOCUMENTS, where, arrayOf(docItem.mId))
            //update deleted files table as well
            val cvDelUpdate = ContentValues()
            cvDelUpdate.put(COLUMN_ID, docItem.mId)
            cvDelUpdate.put(COLUMN_TYPE, docItem.itemType)
            cvDelUpdate.put(COLUMN_DELETED, System.currentTimeMillis())
            sqlDb.insert(TABLE_DELETED_DOC, null, cvDelUpdate)
        }
        sqlDb.close()
    }

    companion object {
        /**
         * File name handed to SQLiteOpenHelper when the helper is constructed.
         */
        @JvmField
        var DATABASE_NAME = "folders"

        @JvmField
         var COLUMN_ID = "_id"

        @JvmField
         var COLUMN_NAME = "name"

        @JvmField
        var COLUMN_PARENT = "parent"

         const val COLUMN_PATH = "path"

        @JvmField
        var COLUMN_ADDED = "added"

        @JvmField
        var COLUMN_MODIFIED = "modified"

        @JvmField
        var COLUMN_DELETED = "deleted"

        const val COLUMN_POS = "position"

        const val COLUMN_SIZE = "size"

        @JvmField
         var COLUMN_TYPE = "type"

        @JvmField
        var COLUMN_FILES = "files"
    }

}
