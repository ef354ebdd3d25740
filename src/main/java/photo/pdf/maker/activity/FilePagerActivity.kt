/*
 * Shows the image files passed in the launching intent as swipeable pages and runs per-page
 * actions on whichever page the pager currently shows. The list mFiles is the shared state: the
 * adapter, every action launcher and the subtitle all read it by the pager's current index, so it
 * must stay in step with the pager. Editors are started for a result; on success the pages are
 * redrawn and RESULT_OK is set for the caller. Changes to the list are written back to the
 * document record through addFileToDocument. Rotation and single-page PDF sharing run in
 * AsyncTasks that refresh or share when they finish.
 */
package photo.pdf.maker.activity

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.bumptech.glide.Glide
import com.bumptech.glide.signature.ObjectKey
import com.github.ybq.android.spinkit.Style
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.scanlibrary.ScanActivity

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.UUID

import photo.pdf.maker.BaseActivity
import photo.pdf.maker.NewDBManager
import photo.pdf.maker.R
import photo.pdf.maker.Utils

import uk.co.senab.photoview.PhotoView
import uk.co.senab.photoview.PhotoViewAttacher

/**
 * Reads the intent extras files, start, title and id. init throws if files is absent, and
 * addFileToDocument throws if id is absent.
 */
class FilePagerActivity : BaseActivity() {
    /**
     * Shared by every page's PhotoView, so a tap on any page toggles full-screen mode.
     */
    var mPhotoTap: PhotoViewAttacher.OnPhotoTapListener? = null

    /**
     * Paths of the pages in pager order. It is a separate list filled from the intent's files
     * extra, so inserts and removals here leave the intent's list as it was.
     */
    var mFiles = ArrayList<String>()
    /**
     * True while the toolbar and button bar are hidden. Only checkSystemUI flips it.
     */
    var mFullScreen = false
    /**
     * Set once an anti-counterfeit result inserts a new page, and returned to the caller as the
     * added extra.
     */
    var mFileAddedFlag = false
    /**
     * Path of the last PDF built for sharing, removed by deltempFile when the activity is
     * destroyed. Empty means there is nothing to delete.
     */
    var mCreatedFile = ""
    lateinit var mFileAdapter: FileAdapter
    lateinit var mProgressDialog: ProgressDialog
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_file_pager)
        init()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_doc_files, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Back first leaves full-screen mode and restores the bars. It closes the activity only when
     * the bars are already shown.
     */
    override fun onBackPressed() {
        if (mFullScreen) {
            checkSystemUI()
        } else {
            super.onBackPressed()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.menu_anti_counterfeit -> launchImageAntiCounter()
            R.id.menu_filters -> launchFilters()
            R.id.menu_delete -> confirmFileDelete()
            R.id.menu_share -> showShareOptions()
            R.id.menu_edit_canvas -> launchSketch()
            R.id.menu_gallery_save -> {
                // Up to Android 9 the page is copied into the public Pictures folder. The legacy
                // save runs at once only when requestWritePermission returns false; otherwise
                // onRequestPermissionsResult runs it after the user answers. Newer versions go
                // through MediaStore instead.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    if (!requestWritePermission(PERMISSION_WRITE_EXTERNAL))
                        saveImageToGalleryLegacy()
                } else {
                    saveImageToGallery()
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        deltempFile()
        super.onDestroy()
    }

    /**
     * A path that no longer exists is ignored, and an empty mCreatedFile skips the check entirely.
     */
    fun deltempFile() {
        if (!TextUtils.isEmpty(mCreatedFile)) {
            val file = File(mCreatedFile)
            if (file.exists()) {
                file.delete()
            }
        }
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
    ) {
        // Checks the current permission state rather than reading grantResults, then either saves
        // or shows an error.
        if (requestCode == PERMISSION_WRITE_EXTERNAL) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED) {
                saveImageToGalleryLegacy()
            } else
                showError("Please provide permission to use this feature!", null)
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // For these requests the list stays as it is and only the pages are redrawn. Changed files
        // still show because the Glide signature is the file's modification time.
        if (requestCode == ACTIVITY_FILTERS || requestCode == ACTIVITY_SECOND_CROP || requestCode == ACTIVITY_ADD_TEXT || requestCode == ACTIVITY_PAINT || requestCode == ACTIVITY_CANVAS) {
            if (resultCode == Activity.RESULT_OK) {
                mFileAdapter.notifyDataSetChanged()
                setResult(Activity.RESULT_OK)
            }
        } else if (requestCode == ACTIVITY_DS_EDITOR) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK)
                var file: Uri? = null
                if (data != null) {
                    file = data.data
                }
                if (file != null) {
                    Utils.log("uri : " + file.toString())
                }
                Utils.log("output folder : " + cacheDir.list().size)

                val croppedFolder = cacheDir.listFiles()
                if (croppedFolder != null) {
                    for (f in croppedFolder) {
                        Utils.log("file : " + f.absolutePath)
                    }
                }
            }
        } else if (requestCode == ACTIVITY_ANTI_COUNTERFEIT_IMAGE) {
            if (resultCode == Activity.RESULT_OK) {
                // A missing result intent throws here. When overwrite is true only a redraw
                // follows; when false, newfile is added as a separate page.
                val overwrite = data?.getBooleanExtra("overwrite", false) ?: throw NullPointerException()
                val file = data?.getStringExtra("file")
                val newfile = data?.getStringExtra("newfile")

                if (!overwrite) {
                    mFileAddedFlag = true
                    val size = mFiles.size
                    // insert the new file right after the source file
                    for (i in 0 until size) {
                        if (TextUtils.equals(mFiles[i], file)) {
                            // Only the first match is used. With pages [a, b, c] and file b,
                            // newfile goes to index 2, giving [a, b, newfile, c].
                            mFiles.add(i + 1, newfile ?: throw NullPointerException())
                            break
                        }
                    }
                    mFileAdapter.notifyDataSetChanged()
                    // Moves to the inserted page, so the subtitle computed next shows its
                    // position.
                    findViewById<ViewPager2>(R.id.items_pager).currentItem = mFiles.indexOf(newfile)

                    updateSubtitle()
                    // Saves the new page order to the document record.
                    addFileToDocument()
                } else {
                    mFileAdapter.notifyDataSetChanged()
                }
                // Built after either branch, so the caller learns through added whether any page
                // was inserted while this activity was open.
                val intent = Intent()
                intent.putExtra("added", mFileAddedFlag)
                setResult(Activity.RESULT_OK, intent)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Sets up the toolbar first, because the title here and updateSubtitle both go through
     * supportActionBar.
     */
    fun init() {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = intent?.getStringExtra("title")
        // A missing files extra throws, so the launcher has to send it.
        val files =
                intent?.getStringArrayListExtra("files") ?: throw NullPointerException()
        for (f in files) {
            mFiles.add(f)
        }

        Utils.log("total files : " + files.size)
        var startItem = intent?.getStringExtra("start")
        mFileAdapter = FileAdapter()
        var index = 0
        val size = mFiles.size
        // Finds the position of the start path. With no match, or no start extra, the pager opens
        // on page 0. If the path appears more than once, the last match wins because the loop does
        // not break.
        for (i in 0 until size) {
            if (TextUtils.equals(startItem, mFiles[i])) {
                index = i
            }
        }
        mPhotoTap = object : PhotoViewAttacher.OnPhotoTapListener {
            override fun onPhotoTap(view: View?, x: Float, y: Float) {
                checkSystemUI()
            }
        }

        findViewById<ViewPager2>(R.id.items_pager).adapter = mFileAdapter
        // Passing false skips the scroll animation, so the pager opens directly on the start page.
        findViewById<ViewPager2>(R.id.items_pager).setCurrentItem(index, false)
        findViewById<ViewPager2>(R.id.items_pager).registerOnPageChangeCallback(object :
                ViewPager2.OnPageChangeCallback() {


            // Keeps the n/total subtitle in step with swiping.
            override fun onPageSelected(position: Int) {
                updateSubtitle()
                super.onPageSelected(position)
            }
        })
        findViewById<TextView>(R.id.rotate_right).setOnClickListener {
            rotateRight()
        }
        findViewById<TextView>(R.id.edit).setOnClickListener {
            launchImageEditor()
        }
        findViewById<TextView>(R.id.free_crop).setOnClickListener {
            secondaryCrop()
        }

        findViewById<TextView>(R.id.paint).setOnClickListener {
            launchBrush()
        }
        findViewById<TextView>(R.id.full_screen).setOnClickListener {
            checkSystemUI()
        }


        updateSubtitle()

        val adHolder = findViewById<LinearLayout>(R.id.ad_holder)
        setAdHolder(adHolder)
    }

    /**
     * Each launcher takes the path at the pager's current index, so it acts on the page on screen.
     * The request code decides how onActivityResult reacts.
     */
    private fun launchSketch() {
        val intent = Intent(this, DrawingActivity::class.java)
        intent.putExtra("path", mFiles[findViewById<ViewPager2>(R.id.items_pager).currentItem])
        startActivityForResult(intent, ACTIVITY_CANVAS)
    }

    private fun launchImageAntiCounter() {
        val file = mFiles[findViewById<ViewPager2>(R.id.items_pager).currentItem]
        val intent = Intent(this, ImageAntiCounterfeitActivity::class.java)
        intent.putExtra("file", file)
        startActivityForResult(intent, ACTIVITY_ANTI_COUNTERFEIT_IMAGE)
    }

    fun launchBrush() {
        val file = mFiles[findViewById<ViewPager2>(R.id.items_pager).currentItem]
        val intent = Intent(this, ImagePaintActivity::class.java)
        intent.putExtra("file", file)
        startActivityForResult(intent, ACTIVITY_PAINT)
    }

    fun launchAddText() {

    }

    fun launchImageEditor() {
    }

    /**
     * Flips mFullScreen, then hides or shows the button bar and toolbar to match. It is called
     * from page taps, the full-screen button and back.
     */
    private fun checkSystemUI() {
        Utils.log("full screen")
        mFullScreen = !mFullScreen
        if (mFullScreen) {
            hideSystemUI()
        } else {
            showSystemUI()
        }
    }

    private fun showSystemUI() {
        findViewById<LinearLayout>(R.id.buttons).visibility = View.VISIBLE
        supportActionBar!!.show()
    }

    private fun hideSystemUI() {
        findViewById<LinearLayout>(R.id.buttons).visibility = View.GONE
        supportActionBar!!.hide()
    }


    /**
     * Sends replace as true. The result is handled together with the other editors that only
     * trigger a redraw.
     */
    private fun launchFilters() {
        val file = mFiles[findViewById<ViewPager2>(R.id.items_pager).currentItem]
        val intent = Intent(this, FiltersActivity::class.java)
        intent.putExtra("file", file)
        intent.putExtra("replace", true)
        startActivityForResult(intent, ACTIVITY_FILTERS)
    }

    /**
     * Copies the current page into Pictures/<app name> on shared storage. If a file with that name
     * is already there, a random UUID is prefixed to the name instead of overwriting it, so
     * page.jpg becomes <uuid>page.jpg. The copy is then handed to the media scanner so galleries
     * list it; the scan callback does nothing.
     */
    private fun saveImageToGalleryLegacy() {
        val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        val appFolder = getString(R.string.app_name)
        val exportFile = File(pictures, appFolder)
        if (!exportFile.exists())
            exportFile.mkdirs()

        val selectedFile = mFiles[findViewById<ViewPager2>(R.id.items_pager).currentItem]
        val file = File(selectedFile)
        if (file.exists()) {
            var exportedFile = File(exportFile, file.name)
            if (exportedFile.exists()) {
                exportedFile = File(
                        exportFile,
                        UUID.randomUUID().toString() + file.name
                )
            }
            Utils.copyFile(
                    mFiles[findViewById<ViewPager2>(R.id.items_pager).currentItem],
                    exportedFile.absolutePath
            )
            Utils.log(
                    "src : " + mFiles[findViewById<ViewPager2>(R.id.items_pager).currentItem] + " dest : " + exportedFile.absolutePath
            )
            Toast.makeText(this, "Image Saved", Toast.LENGTH_SHORT).show()
            val paths = arrayOf(exportedFile.absolutePath)
            MediaScannerConnection.scanFile(this, paths, null) { path, uri -> }
        } else
            Toast.makeText(this, "File not found!", Toast.LENGTH_SHORT).show()
    }

    /**
     * Inserts a pending MediaStore entry, streams the page bytes into it, then clears IS_PENDING
     * so other apps can see it. The flag is cleared even after a failed copy. A null insert result
     * throws, and the entry is always typed image/jpeg whatever the file holds.
     */
    private fun saveImageToGallery() {
        var collection =
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        // This path is relative to the volume root, giving Pictures/<app name> as RELATIVE_PATH,
        // not an absolute path.
        val directory =
                File(Environment.DIRECTORY_PICTURES, getString(R.string.app_name))
        val selectedFile = mFiles[findViewById<ViewPager2>(R.id.items_pager).currentItem]
        val file = File(selectedFile)
        val values = ContentValues()
        values.put(MediaStore.Images.Media.DISPLAY_NAME, file.name)
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis())
        values.put(MediaStore.Images.Media.DATE_MODIFIED, System.currentTimeMillis())
        values.put(MediaStore.Images.Media.SIZE, file.length())
        values.put(MediaStore.Images.Media.RELATIVE_PATH, directory.toString() + "/")
        values.put(MediaStore.Images.Media.IS_PENDING, 1)

        val savedFileUri: Uri =
                contentResolver.insert(collection, values) ?: throw NullPointerException()

        try {
            val outputStream = contentResolver.openOutputStream(savedFileUri, "w")

            val buffer = ByteArray(512)
            var length: Int
            val fileInputStream = FileInputStream(file)
            // Copies in 512-byte chunks. read returns -1 at end of file, which ends the loop.
            while (fileInputStream.read(buffer, 0, buffer.size).also { length = it } > 0) {
                outputStream?.write(buffer, 0, length)
            }
            fileInputStream.close()
            outputStream?.close()

            Toast.makeText(this, "Image Saved", Toast.LENGTH_SHORT).show()
        } catch (e: FileNotFoundException) {
            Toast.makeText(this, "Failed to save", Toast.LENGTH_SHORT).show()
            e.printStackTrace()
        }
        values.clear()
        values.put(MediaStore.Images.Media.IS_PENDING, 0)
        contentResolver.update(savedFileUri, values, null, null)
    }

    /**
     * Choice 0 shares the image file directly. Choice 1 first builds a one-page PDF in the
     * background and shares it from onPostExecute.
     */
    private fun showShareOptions() {
        val shareOptions = arrayOf<CharSequence>(
                getString(R.string.share_as_image),
                getString(R.string.share_as_pdf)
        )
        val builder = MaterialAlertDialogBuilder(this)
        builder.setTitle(getString(R.string.share_single_image))
        builder.setItems(shareOptions) { dialog, which ->
            if (which == 0) {
                shareCurrentImage()
            } else if (which == 1) {
                val maker = SinglePdfMaker()
                maker.execute(mFiles[findViewById<ViewPager2>(R.id.items_pager).currentItem])
            }
        }
        builder.show()
    }

    fun shareCurrentImage() {
        val path = mFiles[findViewById<ViewPager2>(R.id.items_pager).currentItem]
        val file = File(path)
        shareFile(file.absolutePath, "image/*")
    }

    fun secondaryCrop() {
        val path = mFiles[findViewById<ViewPager2>(R.id.items_pager).currentItem]
        val intent = Intent(this, ScanActivity::class.java)
        intent.putExtra("file", path)
        startActivityForResult(intent, ACTIVITY_SECOND_CROP)
    }

    fun launchUCropEditor() {
    }

    /**
     * Deletion happens only from the dialog's positive button; cancel does nothing.
     */
    private fun confirmFileDelete() {
        showError(
                getString(R.string.confirm_delete_message),
                getString(R.string.confirm_remove_message),
                getString(R.string.menu_delete),
                DialogInterface.OnClickListener { _, _ -> deleteCurrentFile() },
                getString(R.string.cancel),
                null,
                true
        )
    }

    /**
     * The path is dropped from the list and from disk and recorded through addDeleted. The
     * shortened list is then saved to the document before the pager is notified. With no pages
     * left the activity closes instead.
     */
    fun deleteCurrentFile() {
        val path = mFiles[findViewById<ViewPager2>(R.id.items_pager).currentItem]
        mFiles.remove(path)
        val file = File(path)
        if (file.exists())
            file.delete()

        val dbManager = NewDBManager(this)
        dbManager.addDeleted(path, 3, System.currentTimeMillis())
        addFileToDocument()

        setResult(Activity.RESULT_OK)
        if (mFiles.size > 0) {
            mFileAdapter.notifyItemRemoved(findViewById<ViewPager2>(R.id.items_pager).currentItem)
            updateSubtitle()
        } else
            finish()
    }

    /**
     * Shows the 1-based position over the count: with index 2 of five pages on screen, the
     * subtitle is 3/5. Without an action bar nothing changes.
     */
    fun updateSubtitle() {
        val bar = supportActionBar
        if (bar != null) {
            bar.subtitle =
                    (findViewById<ViewPager2>(R.id.items_pager).currentItem + 1).toString() + "/" + mFiles.size
        }
    }


    /**
     * The rotation runs off the main thread and rewrites the page file; the pager is redrawn when
     * it finishes.
     */
    fun rotateRight() {
        val rotateRightTask = RotateRightTask()
        rotateRightTask.mPath =
                mFiles[findViewById<ViewPager2>(R.id.items_pager).currentItem]
        rotateRightTask.execute()

    }

    /**
     * Stores the page file names, not full paths, as one string with a bar after each name. Two
     * pages give a.jpg|b.jpg|, and an empty list stores an empty string. Requires the id extra.
     */
    fun addFileToDocument() {
        val id = intent?.getStringExtra("id")!!
        var list = ""
        for (f in mFiles) {
            list = list + File(f).name + "|"
        }
        val dbManager = NewDBManager(this)
        dbManager.updateFilesInDocument(id, list, System.currentTimeMillis())
    }

    /**
     * Holds the zoomable PhotoView for one page.
     */
    class DocViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        var mImage: PhotoView = itemView.findViewById(R.id.doc_item)
        override fun onClick(v: View) {
            when (v.id) {
                R.id.doc_item -> {

                }
            }
        }

    }

    /**
     * Serves one page per mFiles entry, so every change to mFiles has to be followed by a notify
     * call.
     */
    inner class FileAdapter : RecyclerView.Adapter<DocViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DocViewHolder {
            val view: View = layoutInflater.inflate(R.layout.doc_item, parent, false)
            return DocViewHolder(view)
        }

        override fun onBindViewHolder(holder: DocViewHolder, position: Int) {
            // The signature is the file's modification time, so a rewritten page is loaded again
            // instead of reused from cache. A tenth-size thumbnail shows first.
            Glide.with(this@FilePagerActivity).load("file://" + mFiles[position])
                    .thumbnail(0.1F).signature(ObjectKey(File(mFiles[position]).lastModified()))
                    .into(holder.mImage)
            // Set on every bind, so recycled holders keep the full-screen toggle.
            holder.mImage.onPhotoTapListener = mPhotoTap

        }

        override fun getItemCount(): Int = mFiles.size

    }

    /**
     * Takes one page path, builds a PDF from it in the background and shares it. The result path
     * is kept in mCreatedFile so that onDestroy can delete it.
     */
    inner class SinglePdfMaker : AsyncTask<String, Void, String>() {
        override fun onPreExecute() {
            showProgress(Style.FOLDING_CUBE, getString(R.string.preparing_pdf))
            super.onPreExecute()
        }

        override fun doInBackground(vararg strings: String?): String? {
            val images = ArrayList<String>()
            images.add(strings[0]!!)
            return generatePDFinHaru(images, mSP)
        }

        override fun onPostExecute(pdfPath: String?) {
            dismissCustomProgress()
            // An empty or null path, or a file that is not on disk, skips sharing.
            if (!TextUtils.isEmpty(pdfPath)) {
                val file = File(pdfPath!!)
                mCreatedFile = pdfPath
                if (file.exists())
                    shareFile(pdfPath, "application/pdf")
            }
            super.onPostExecute(pdfPath)
        }
    }

    /**
     * Overwrites the page file with the image turned 90 degrees clockwise and saved as JPEG at
     * quality 100. A 3000x4000 image becomes 4000x3000.
     */
    inner class RotateRightTask : AsyncTask<Void, Void, Boolean>() {
        /**
         * Has to be set before execute; the empty default names no file.
         */
        var mPath = ""
        override fun onPreExecute() {
            super.onPreExecute()
        }

        override fun doInBackground(vararg params: Void?): Boolean {
            var bitmap = BitmapFactory.decodeFile(mPath)
            var matrix = Matrix()
            matrix.postRotate(90F)
            var file = File(mPath)
            var initialSize = file.length()
            Utils.log(
                    "Initial size : " + initialSize + " width : " + bitmap.width + " height : " + bitmap.height
            )
            var rotated = Bitmap.createBitmap(
                    bitmap,
                    0,
                    0,
                    bitmap.width,
                    bitmap.height,
                    matrix,
                    true
            )
            // The source bitmap is freed before writing, so only the rotated copy stays in memory.
            bitmap.recycle()
            val out: FileOutputStream?
            try {
                out = FileOutputStream(mPath)
                // use closes the stream even if compress throws. Opening the stream has already
                // truncated the file.
                out.use { rotated.compress(Bitmap.CompressFormat.JPEG, 100, it) }
                var finalSize = File(mPath).length()
                Utils.log(
                        "After rotate size : " + finalSize + " width : " + rotated.width + " height : " + rotated.height
                )
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }
            return false
        }

        override fun onPostExecute(result: Boolean?) {
            // Redraws all pages. The new modification time changes the Glide signature, so the
            // rotated image is loaded.
            mFileAdapter.notifyDataSetChanged()
            super.onPostExecute(result)
        }
    }
}
