/*
 * Shows the folders and documents stored by NewDBManager and handles opening, deleting, new
 * folders, PDF making, settings and the extra menu entries. loadItems rebuilds mItems from the
 * database on start, on each folder change, after every activity result and when SyncService
 * broadcasts SYNC_FINISHED. A scanned or picked set of pages is saved as a document at once and
 * held in mNewDoc. Depending on how the review screen returns, the document is then kept with the
 * returned page list or deleted with its files. Pages live in a DocItem's mFiles as file names
 * each followed by "|", resolved by getPages against the app's external "docs" folder.
 */
package photo.pdf.maker.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.json.JSONArray
import photo.pdf.maker.BaseActivity
import photo.pdf.maker.NewDBManager
import photo.pdf.maker.R
import photo.pdf.maker.SettingsActivity
import photo.pdf.maker.camera.activities.MainScanActivity
import photo.pdf.maker.extensions.toast
import photo.pdf.maker.model.CustomMenuItem
import photo.pdf.maker.model.DocItem
import photo.pdf.maker.model.DocNameComparator
import photo.pdf.maker.sync.SyncService
import java.io.File
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

/**
 * The main screen: the folders, then the documents, of the current folder (the top when mFolder
 * is null), and the way to every other screen.
 */
class DocsActivity : BaseActivity(), BaseActivity.ResizeListener {
    /**
     * Null means the top level. Folders are listed only there, so a folder never shows other
     * folders.
     */
    var mFolder: DocItem? = null
    /**
     * The document made by addNewDocument that is awaiting the review result; reset to null once
     * that result is handled.
     */
    var mNewDoc: DocItem? = null
    /**
     * Paths of the images being resized. mResized counts the Resizer callbacks, and the document
     * is made when the count equals this list's size.
     */
    var mPicked = ArrayList<String>()
    var mResized = 0
    val mItems = ArrayList<DocItem>()
    lateinit var mAdapter: DocsAdapter
    /**
     * Registered in onCreate and unregistered in onDestroy, so reloads only happen while the
     * activity exists.
     */
    val mSyncReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            loadItems()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_docs)
        setSupportActionBar(findViewById(R.id.toolbar))
        mAdapter = DocsAdapter()
        findViewById<RecyclerView>(R.id.docs_list).adapter = mAdapter
        findViewById<View>(R.id.scan_button).setOnClickListener {
            startActivityForResult(Intent(this, MainScanActivity::class.java), ACTIVITY_SCAN_CLICK)
        }
        findViewById<View>(R.id.import_button).setOnClickListener { pickImage(ACTIVITY_PICK_IMAGE) }
        setAdHolder(findViewById(R.id.ad_holder))
        LocalBroadcastManager.getInstance(this).registerReceiver(mSyncReceiver, IntentFilter(SyncService.SYNC_FINISHED))
        // Sync starts only when a non-empty ACCESS_TOKEN is stored; with no stored value the empty
        // default skips it.
        if (!TextUtils.isEmpty(mSP.getString("ACCESS_TOKEN", ""))) {
            startService(Intent(this, SyncService::class.java))
        }
        loadItems()
        // May put up a blocking update or suspension dialog over the list just loaded.
        showTitleData()
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSyncReceiver)
        super.onDestroy()
    }

    fun loadItems() {
        val db = NewDBManager(this)
        // Top-level documents may have a null or empty parent id; both are mapped to "" so they
        // match the top level.
        val parent = mFolder?.mId ?: ""
        mItems.clear()
        if (mFolder == null) mItems.addAll(db.loadFolders().sortedWith(DocNameComparator()))
        // Inside a folder only its documents appear; at the top, sorted folders come first, then
        // sorted top-level documents.
        mItems.addAll(db.loadDocuments().filter { (it.mParentId ?: "") == parent }.sortedWith(DocNameComparator()))
        db.close()
        mAdapter.notifyDataSetChanged()
        findViewById<View>(R.id.empty_text).visibility = if (mItems.isEmpty()) View.VISIBLE else View.GONE
        supportActionBar?.title = mFolder?.name ?: getString(R.string.app_name)
        // The up arrow shows only inside a folder; pressing it (android.R.id.home) returns to the
        // top.
        supportActionBar?.setDisplayHomeAsUpEnabled(mFolder != null)
    }

    fun openFolder(folder: DocItem?) {
        mFolder = folder
        loadItems()
    }

    /** The full paths of a document's pages, kept by name under the docs folder. */
    fun getPages(doc: DocItem): ArrayList<String> {
        val dir = getExternalFilesDir("docs")
        // Example: mFiles "a.jpg|b.jpg|" splits into "a.jpg", "b.jpg" and an empty tail, which the
        // filter drops. A null mFiles gives an empty list.
        return ArrayList((doc.mFiles ?: "").split("|").filter { it.isNotEmpty() }.map { File(dir, it).absolutePath })
    }

    fun openItem(item: DocItem) {
        // itemType 1 marks a folder and 2 a document, as set by showNewFolder and addNewDocument.
        if (item.itemType == 1) {
            openFolder(item)
            return
        }
        val intent = Intent(this, FilePagerActivity::class.java)
        intent.putStringArrayListExtra("files", getPages(item))
        intent.putExtra("title", item.name)
        intent.putExtra("id", item.mId)
        startActivityForResult(intent, ACTIVITY_VIEW_DOCUMENT)
    }

    fun makePdf(doc: DocItem) {
        val intent = Intent(this, PrintScreenActivity::class.java)
        intent.putStringArrayListExtra("files", getPages(doc))
        intent.putExtra("title", doc.name)
        startActivityForResult(intent, ACTIVITY_PDF_GEN)
    }

    fun showItemOptions(item: DocItem) {
        val options = if (item.itemType == 1) arrayOf(getString(R.string.open), getString(R.string.delete))
            else arrayOf(getString(R.string.open), getString(R.string.make_pdf), getString(R.string.delete))
        MaterialAlertDialogBuilder(this).setTitle(item.name).setItems(options) { _, which ->
            when (options[which]) {
                getString(R.string.open) -> openItem(item)
                getString(R.string.make_pdf) -> makePdf(item)
                else -> confirmDelete(item)
            }
        }.show()
    }

    fun confirmDelete(item: DocItem) {
        val db = NewDBManager(this)
        // A folder for which containsDocs reports documents is refused before any confirmation
        // appears.
        if (item.itemType == 1 && db.containsDocs(item.mId)) {
            showError(R.string.folder_not_empty)
            return
        }
        MaterialAlertDialogBuilder(this).setMessage(R.string.delete_confirm)
            .setPositiveButton(R.string.delete) { _, _ ->
                if (item.itemType == 1) {
                    db.deleteFolder(item.mId)
                } else {
                    // The page files are deleted first, then the record.
                    getPages(item).forEach { File(it).delete() }
                    db.deleteDocument(item.mId)
                }
                loadItems()
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    fun showNewFolder() {
        val name = EditText(this)
        name.setHint(R.string.folder_name)
        MaterialAlertDialogBuilder(this).setTitle(R.string.new_folder).setView(name)
            .setPositiveButton(R.string.ok) { _, _ ->
                val text = name.text.toString().trim()
                val db = NewDBManager(this)
                // An existing name only shows a toast; an empty trimmed name adds nothing.
                if (db.isFolderPresent(text)) {
                    toast(R.string.folder_exists)
                } else if (text.isNotEmpty()) {
                    val folder = DocItem()
                    folder.mId = UUID.randomUUID().toString()
                    folder.name = text
                    folder.mLastModified = System.currentTimeMillis()
                    folder.itemType = 1
                    db.addFolder(folder)
                    loadItems()
                }
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    /** The title data that RedirectInfoFetch stored: the redirect, else the cross-promo. */
    fun showTitleData() {
        // Suspension picks the message when both flags are set; the button opens the store page
        // for the stored targetApp.
        if (mSP.getBoolean("forceupdate", false) || mSP.getBoolean("suspended", false)) {
            showError(getString(if (mSP.getBoolean("suspended", false)) R.string.app_suspended else R.string.update_app),
                { _, _ -> openLink("https://play.google.com/store/apps/details?id=" + mSP.getString("targetApp", "")) }, false)
        } else if (mSP.getBoolean("showad", false) && !hasFeature(FEATURE_TURN_OFF_CROSSPROMO)) {
            showPromo()
        }
    }

    fun openLink(link: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }

    fun getExtraMenus(): List<CustomMenuItem> {
        val items = ArrayList<CustomMenuItem>()
        try {
            // extramenu holds a JSON array of menu objects. A parse error keeps the items read
            // before it, so a bad fourth entry still leaves three.
            val array = JSONArray(mSP.getString("extramenu", "[]"))
            for (i in 0 until array.length()) items.add(CustomMenuItem.getMenuItem(array.getJSONObject(i)))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Only entries flagged as action menus are returned, ordered by mOrder.
        return items.filter { it.mActionMenu }.sortedBy { it.mOrder }
    }

    fun openExtraMenu(item: CustomMenuItem) {
        logEvent(item.mAnalyticsEvent)
        // An empty warning opens the destination at once; otherwise a dialog must be accepted
        // first.
        if (item.mWarning.isEmpty()) {
            openLink(item.mDestination)
        } else {
            MaterialAlertDialogBuilder(this).setTitle(item.mWarningTitle).setMessage(item.mWarning)
                .setPositiveButton(item.mWarningAccept) { _, _ -> openLink(item.mDestination) }
                .setNegativeButton(R.string.cancel, null).show()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_docs, menu)
        for (item in getExtraMenus()) {
            // Extra items have no id, so their own listener handles clicks and
            // onOptionsItemSelected never sees them.
            menu.add(Menu.NONE, Menu.NONE, item.mOrder, item.mTitle).setOnMenuItemClickListener {
                openExtraMenu(item)
                true
            }
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> openFolder(null)
            R.id.action_new_folder -> showNewFolder()
            R.id.action_settings -> startActivityForResult(Intent(this, SettingsActivity::class.java), ACTIVITY_PDF_SETTINGS)
            R.id.action_metadata -> startActivityForResult(Intent(this, MetadataActivity::class.java), ACTIVITY_ADD_METADATA)
            R.id.action_password -> startActivityForResult(Intent(this, PdfPasswordActivity::class.java), ACTIVITY_PDF_PASSWORD)
            R.id.action_pin -> startActivityForResult(Intent(this, PinSetupActivity::class.java), ACTIVITY_PIN_SETUP)
            R.id.action_dropbox -> startActivityForResult(Intent(this, DropboxBackupActivity::class.java), ACTIVITY_DROPBOX_BACKUP)
            R.id.action_qr -> startActivityForResult(Intent(this, QrScannerActivity::class.java), ACTIVITY_QR_SCANNER)
            R.id.action_upgrade -> launchUpgrade()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onBackPressed() {
        // Inside a folder, back returns to the top instead of closing the screen.
        if (mFolder != null) openFolder(null) else super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == ACTIVITY_SCAN_CLICK && resultCode == RESULT_OK) {
            addNewDocument(data!!.getStringArrayListExtra("files")!!)
        } else if (requestCode == ACTIVITY_PICK_IMAGE && resultCode == RESULT_OK) {
            // Each picked image is compressed if large; the document is made when the last is done.
            val files = getPickedImage(data, getExternalFilesDir("docs")!!)
            // The document is built from these paths, not from the outputFile each Resizer
            // reports. An empty pick starts no Resizer and makes no document.
            mPicked = ArrayList(files.map { it.absolutePath })
            // Reset before the tasks start so the count from an earlier pick cannot carry over.
            mResized = 0
            for (file in files) {
                val resizer = Resizer()
                resizer.mResizeListener = this
                resizer.mRequestCode = requestCode
                resizer.execute(file)
            }
        } else if (requestCode == ACTIVITY_POSTSCAN_PAGER && mNewDoc != null) {
            // Done returns the pages; any other ending discards the new document.
            val files = data?.getStringArrayListExtra("files")
            val db = NewDBManager(this)
            if (resultCode == RESULT_OK && files != null) {
                // The stored page list becomes the reviewed list, in its order, with a new
                // modified time.
                db.updateFilesInDocument(mNewDoc!!.mId, fileNames(files), System.currentTimeMillis())
            } else {
                getPages(mNewDoc!!).forEach { File(it).delete() }
                db.deleteDocument(mNewDoc!!.mId)
            }
            db.close()
            // Cleared so a later result with this request code does nothing unless a new document
            // was made.
            mNewDoc = null
        }
        // Runs after every result, including cancelled ones.
        loadItems()
    }

    override fun onResizeComplete(requestCode: Int, srcFile: File, outputFile: File?) {
        // The counter rises before the comparison. Example: with three picks, the third callback
        // makes mResized 3, which equals the size, so the document is made exactly once.
        if (++mResized == mPicked.size) addNewDocument(mPicked)
    }

    /** Names of the pages in the docs folder, each followed by "|". */
    fun fileNames(files: List<String>) = files.joinToString("") { File(it).name + "|" }

    /** Stores the pages as a new document with a unique name in the current folder, then opens the review. */
    fun addNewDocument(files: ArrayList<String>) {
        val db = NewDBManager(this)
        val doc = DocItem()
        doc.mId = UUID.randomUUID().toString()
        // The base name comes from the current date and time to the minute.
        val name = getString(R.string.new_doc_name, SimpleDateFormat("yyyy-MM-dd HH.mm").format(Date()))
        doc.name = name
        var n = 1
        // A second document in the same minute becomes name + " (1)", a third " (2)". n increments
        // only after it is used.
        while (db.isDocPresent(doc.name)) doc.name = name + " (" + n++ + ")"
        // The new document goes into the open folder, or the top level when none is open.
        doc.mParentId = mFolder?.mId ?: ""
        doc.mFiles = fileNames(files)
        doc.mLastModified = System.currentTimeMillis()
        doc.itemType = 2
        db.addDocument(doc)
        db.close()
        // Kept so onActivityResult can keep or delete this record when the review returns.
        mNewDoc = doc
        loadItems()
        val intent = Intent(this, PostScanPagerActivity::class.java)
        // The review gets the full paths; the database stores only file names.
        intent.putStringArrayListExtra("files", files)
        intent.putExtra("id", doc.mId)
        startActivityForResult(intent, ACTIVITY_POSTSCAN_PAGER)
    }

    inner class DocsAdapter : RecyclerView.Adapter<DocsAdapter.Holder>() {
        inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val name: TextView = view.findViewById(R.id.doc_name)
            val info: TextView = view.findViewById(R.id.doc_info)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_doc, parent, false))

        override fun getItemCount() = mItems.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = mItems[position]
            holder.name.text = item.name
            // Info text is still computed for folders; it is just hidden.
            holder.info.visibility = if (item.itemType == 1) View.GONE else View.VISIBLE
            holder.info.text = getString(R.string.pages_count, getPages(item).size,
                DateFormat.getDateTimeInstance().format(Date(item.mLastModified)))
            holder.itemView.setOnClickListener { openItem(item) }
            // A long press opens the option list; returning true marks the press as handled.
            holder.itemView.setOnLongClickListener {
                showItemOptions(item)
                true
            }
        }
    }
}
