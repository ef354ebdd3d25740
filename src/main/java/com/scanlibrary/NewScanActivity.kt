/*
 * Shows a set of scanned image files in a swipeable pager and lets the user rotate, filter, crop,
 * retake, delete, share or save each page, then returns the edited paths. Two parallel lists hold
 * each page: mFiles keeps the source image, and mAlteredFiles keeps the version that is displayed,
 * shared and returned. Filter previews are built on a worker thread into thumbnailItemList and
 * shown in a horizontal strip; choosing one writes a new filtered JPEG beside the source and
 * points that page's altered entry at it. Rotation runs in RotateTask and rewrites the altered
 * file, and the source too when the two differ. Work done in other screens comes back through
 * onActivityResult, sorted by request code.
 */
package com.scanlibrary

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.bumptech.glide.Glide
import com.bumptech.glide.signature.ObjectKey
import com.github.ybq.android.spinkit.Style
import com.zomato.photofilters.imageprocessors.Filter
import com.zomato.photofilters.utils.ThumbnailItem

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.ArrayList
import java.util.HashMap
import java.util.UUID

import kotlinx.android.synthetic.main.activity_post_scan_pager.*

import photo.pdf.maker.BaseActivity
import photo.pdf.maker.MyFilterPack
import photo.pdf.maker.MyThumbnailsManager
import photo.pdf.maker.NewDBManager
import photo.pdf.maker.R
import photo.pdf.maker.Utils
import photo.pdf.maker.activity.ImageAntiCounterfeitActivity
import photo.pdf.maker.camera.activities.MainScanActivity

import uk.co.senab.photoview.PhotoView

class NewScanActivity : BaseActivity() {
    /**
     * Thumbnail size chosen by prepareThumbnail to fit the bitmap's aspect ratio inside the square
     * filter item; FilterAdapter sizes each preview image from these two values.
     */
    var mThumbWidth: Int = 0
    var mThumbHeight: Int = 0
    /**
     * Side length, in pixels, of each square filter card, read from the big_grid_width dimension;
     * it is also the bounding box for the thumbnail size.
     */
    var mFilterItemHeight: Int = 0
    /**
     * Source path of each page. Every method that changes it also changes mAlteredFiles at the
     * same index, so both lists always have the same length and order.
     */
    var mFiles = ArrayList<String>()
    /**
     * Path currently shown for each page; it equals the source until a filter writes a new file.
     * This list is what the pager displays, what is shared and what is returned.
     */
    var mAlteredFiles = ArrayList<String>()
    var thumbnailItemList: ArrayList<ThumbnailItem> = ArrayList()
    var mFullScreen = false
    /**
     * Index of the page that was showing when launchRetakePhoto started the camera screen.
     */
    var mRetakePosition = 0
    /**
     * Path that deltempFile removes from disk when the activity is destroyed, unless the string is
     * empty.
     */
    var mCreatedFile: String = ""
    var mMode = 0
    /**
     * Set once an anti-counterfeit copy has been inserted as a new page; sent back to the caller
     * as the "added" extra.
     */
    var mFileAddedFlag = false
    /**
     * Maps a page position, as a string, to the PhotoView last bound at that position; each bind
     * replaces the earlier entry.
     */
    var mImageMap: HashMap<String, ImageView> = HashMap()
    lateinit var mFileAdapter: FileAdapter
    lateinit var mFilterAdapter: FilterAdapter
    /**
     * Set in RotateTask.onPreExecute and cleared in onPostExecute, so rotateRight and rotateLeft
     * never start a second task while one is running.
     */
    var mRotationInProgress = false

    init {
        // Runs when the activity object is constructed, before onCreate, so the native
        // image-processing library is loaded before any filter thumbnail or filter is processed.
        System.loadLibrary("NativeImageProcessor")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_post_scan_pager)
        init()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_rotate, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The checks run in order: an open filter strip is closed first; with no pages left the screen
     * simply exits; otherwise the user must confirm discarding the pages.
     */
    override fun onBackPressed() {
        if (filter_recycler.isVisible) {
            animateHideFilters()
        } else if (mFiles.size == 0) {
            super.onBackPressed()
        } else {
            confirmDiscard()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_share -> {
                shareDocFiles()
            }
            R.id.menu_rotate_right -> {
                rotateRight()
            }
            R.id.menu_rotate_left -> {
                rotateLeft()
            }
            R.id.menu_delete -> {
                confirmFileDelete()
            }
            // Handles the up arrow like the back key, except that with no pages it finishes and
            // returns at once instead of passing the item to super.
            android.R.id.home -> {
                if (filter_recycler.isVisible) {
                    animateHideFilters()
                } else if (mFiles.size == 0) {
                    finish()
                    return true
                } else {
                    confirmDiscard()
                }
            }
            R.id.menu_anti_counterfeit -> {
                launchImageAntiCounter()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // Removes the temporary file before the activity is torn down.
        deltempFile()
        super.onDestroy()
    }

    fun deltempFile() {
        if (!TextUtils.isEmpty(mCreatedFile)) {
            val file = File(mCreatedFile)
            if (file.exists()) file.delete()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Checks the permission again instead of reading grantResults; when granted, it saves the
        // current page's source image to the gallery.
        if (requestCode == PERMISSION_WRITE_EXTERNAL) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                saveImageToGalleryLegacy()
            } else {
                showError("Please provide permission to use this feature!", null)
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == ACTIVITY_RETAKE) {
            if (resultCode == Activity.RESULT_OK) {
                // Swaps the retaken photo into the page that is current now.
                replacePhoto(data?.getStringExtra("path"))
            }
        } else if (requestCode == ACTIVITY_SECOND_CROP || requestCode == ACTIVITY_ADD_TEXT || requestCode == ACTIVITY_PAINT || requestCode == ACTIVITY_CANVAS) {
            // Paths in the lists stay the same here; the page is only rebound. FileAdapter keys
            // each Glide load on the file's lastModified time, so a file rewritten at the same
            // path is reloaded.
            if (resultCode == Activity.RESULT_OK) {
                mFileAdapter.notifyItemChanged(items_pager.currentItem)
                setResult(RESULT_OK)
            }
        } else if (requestCode == ACTIVITY_ANTI_COUNTERFEIT_IMAGE) {
            if (resultCode == Activity.RESULT_OK) {
                val overWritten = data?.getBooleanExtra("overwrite", false)
                val originalFile = data?.getStringExtra("file")
                val newFile = data?.getStringExtra("newfile")

                // With "overwrite" set, the existing page changed in place, so every page is
                // redrawn. Otherwise the copy becomes a new page: for mFiles [a, b, c] and
                // original b, the lists become [a, b, new, c], the pager moves to index 2, the
                // subtitle reads 3/4 and the stored document gets the new file list.
                if (overWritten!!) {
                    mFileAdapter.notifyDataSetChanged()
                } else {
                    mFileAddedFlag = true
                    var i = 0
                    val l = mFiles.size
                    while (i < l) {
                        if (mFiles[i] == originalFile) {
                            // The derived image goes directly after its original in both lists, and
                            // the search stops at the first match.
                            mFiles.add(i + 1, newFile!!)
                            mAlteredFiles.add(i + 1, newFile)
                            break
                        }
                        i++
                    }
                    mFileAdapter.notifyDataSetChanged()
                    items_pager.currentItem = mFiles.indexOf(newFile)
                    updateSubtitle()
                    addFileToDocument()
                }

                // Both branches report RESULT_OK, carrying whether a page has been added during
                // this session.
                val intent = Intent()
                intent.putExtra("added", mFileAddedFlag)
                setResult(RESULT_OK, intent)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Needs a non-empty "files" string list in the launching intent. Both lists start with the
     * same paths, and both adapters are created only on this path, so their lateinit fields are
     * set only when pages exist; with no files the activity ends with RESULT_CANCELED.
     */
    fun init() {
        setSupportActionBar(toolbar)
        val bar = supportActionBar
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true)
        }

        setUpFilterRecyclerView()

        val files = intent?.getStringArrayListExtra("files")
        if (files != null && files.size > 0) {
            for (file in files) {
                mFiles.add(file)
            }
            mAlteredFiles.addAll(mFiles)

            Utils.log("total files : " + files.size)
            mFileAdapter = FileAdapter()
            mFilterAdapter = FilterAdapter()

            filter_recycler.adapter = mFilterAdapter
            items_pager.adapter = mFileAdapter
            items_pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    updateSubtitle()
                    super.onPageSelected(position)
                }
            })
            initButtons()
            updateSubtitle()

            setAdHolder(ad_holder)
        } else {
            Toast.makeText(this, "No files scanned!", Toast.LENGTH_SHORT).show()
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    /**
     * Shares the altered version of every page in one ACTION_SEND_MULTIPLE intent. From KitKat on,
     * each file is wrapped in a FileProvider content URI whose authority is the package name, and
     * FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read it; older versions use plain file
     * URIs.
     */
    fun shareDocFiles() {
        val uris = ArrayList<Uri>()
        for (file in mAlteredFiles) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                uris.add(
                    FileProvider.getUriForFile(
                        this,
                        packageName,
                        File(file)
                    )
                )
            } else {
                uris.add(Uri.parse("file://$file"))
            }
        }


        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND_MULTIPLE
        shareIntent.type = "*/*"
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share)))

    }

    fun setUpFilterRecyclerView() {
        mFilterItemHeight =
            resources.getDimension(R.dimen.big_grid_width).toInt()//for square filter items
        with(filter_recycler) {
            layoutManager = LinearLayoutManager(
                this@NewScanActivity,
                LinearLayoutManager.HORIZONTAL,
                false
            )
        }
    }

    fun initButtons() {
        edit.setOnClickListener {
        }
        delete.setOnClickListener {
            confirmFileDelete()
        }
        retake.setOnClickListener {
            launchRetakePhoto()
        }

        doneButton.setOnClickListener {
            returnResult()
        }
        crop.setOnClickListener {
            secondaryCrop()
        }
        // Opens the filter strip when it is hidden, whether GONE or INVISIBLE, and closes it
        // otherwise; a tap on the dimmed background only ever closes it.
        filters.setOnClickListener {
            if (filter_recycler.visibility == View.GONE || filter_recycler.visibility == View.INVISIBLE) {
                launchFilters()
            } else {
                animateHideFilters()
            }
        }
        filters_bg.setOnClickListener {
            if (filter_recycler.isVisible) {
                animateHideFilters()
            }
        }
    }

    /**
     * Thumbnails are built from the page's source file, not its altered copy, so previews show
     * each filter on the unfiltered image.
     */
    fun launchFilters() {
        showProgress(Style.CUBE_GRID, getString(R.string.loading_filters))
        val source = mFiles[items_pager.currentItem]
        Utils.log("Preparing thum : $source")
        prepareThumbnail(source)
    }

    private fun launchImageAntiCounter() {
        val source = mFiles[items_pager.currentItem]
        val intent = Intent(this, ImageAntiCounterfeitActivity::class.java)
        intent.putExtra("file", source)
        startActivityForResult(intent, ACTIVITY_ANTI_COUNTERFEIT_IMAGE)
    }

    /**
     * Copies the current page's source file into a folder named after the app under the public
     * Pictures directory, creating the folder if needed. If a file with that name already exists,
     * a random UUID is put in front of the name. The media scanner is then told about the copy so
     * gallery apps can list it.
     */
    private fun saveImageToGalleryLegacy() {
        val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        val folder = File(pictures, getString(com.scanlibrary.R.string.app_name))
        if (!folder.exists()) {
            folder.mkdirs()
        }
        val originalFile = File(mFiles[items_pager.currentItem])

        if (originalFile.exists()) {
            var destFile = File(folder, originalFile.name)
            if (destFile.exists()) {
                val name = UUID.randomUUID().toString() + originalFile.name
                destFile = File(folder, name)
            }
            Utils.copyFile(mFiles[items_pager.currentItem], destFile.absolutePath)
            Utils.log("src : " + mFiles[items_pager.currentItem] + " dest : " + destFile.absolutePath)
            Toast.makeText(this, "Image Saved", Toast.LENGTH_SHORT).show()
            MediaScannerConnection.scanFile(
                this,
                arrayOf(destFile.absolutePath),
                null
            ) { _, _ -> }
        } else {
            Toast.makeText(this, "File not found!", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Sends the altered file to the crop screen as "file". When a filter has produced a separate
     * copy, the source is added as "extrafile": for source p.jpg and altered uuidp.jpg both are
     * passed, while for an unfiltered page only "file" is set.
     */
    fun secondaryCrop() {
        val source = mFiles[items_pager.currentItem]
        val altered = mAlteredFiles[items_pager.currentItem]

        val intent = Intent(this, ScanActivity::class.java)
        intent.putExtra("cleartemp", false)
        if (!TextUtils.equals(source, altered)) {
            intent.putExtra("extrafile", source)
        }
        intent.putExtra("file", altered)
        Utils.log("Extra file $source")
        startActivityForResult(intent, ACTIVITY_SECOND_CROP)
    }

    private fun confirmFileDelete() {
        showError(
            getString(R.string.confirm_delete_message),
            getString(R.string.confirm_remove_message),
            getString(R.string.menu_delete),
            object : DialogInterface.OnClickListener {
                override fun onClick(d: DialogInterface?, which: Int) {
                    deleteCurrentFile()
                }
            },
            getString(R.string.cancel),
            null,
            true
        )
    }

    fun confirmDiscard() {
        showError(
            getString(R.string.confirm_discard),
            getString(R.string.confirm_discard_message),
            getString(R.string.discard),
            object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    finish()
                }
            },
            getString(R.string.cancel),
            null
        )
    }

    /**
     * Removes the current page from both lists at the same index and deletes both of its files
     * from disk. The subtitle is refreshed, and the activity closes once no pages remain.
     */
    fun deleteCurrentFile() {
        var file = mFiles.removeAt(items_pager.currentItem)
        File(file).delete()

        file = mAlteredFiles.removeAt(items_pager.currentItem)
        File(file).delete()

        mFileAdapter.notifyItemRemoved(items_pager.currentItem)
        updateSubtitle()
        if (mFiles.size == 0) {
            finish()
        }
    }

    fun returnResult() {
        val intent = Intent()
        // The caller receives the altered paths, so the filtered versions stand in for their
        // sources.
        intent.putExtra("files", mAlteredFiles)
        setResult(RESULT_OK, intent)
        finish()
    }

    fun launchRetakePhoto() {
        mRetakePosition = items_pager.currentItem
        val intent = Intent(this, MainScanActivity::class.java)
        // Starts the camera screen with mode 1; its result arrives in onActivityResult under
        // ACTIVITY_RETAKE.
        intent.putExtra("mode", 1)
        startActivityForResult(intent, ACTIVITY_RETAKE)
    }

    /**
     * Does nothing unless the new path is non-null and exists. It then deletes the old source and
     * sets both list entries to the new photo, so any filter on that page is dropped.
     */
    fun replacePhoto(newPhoto: String?) {
        if (newPhoto != null && File(newPhoto).exists()) {
            val file = mFiles[items_pager.currentItem]
            File(file).delete()

            mFiles[items_pager.currentItem] = newPhoto
            mAlteredFiles[items_pager.currentItem] = newPhoto
            mFileAdapter.notifyItemChanged(items_pager.currentItem)
        }
    }

    fun updateSubtitle() {
        val bar = supportActionBar
        if (bar != null) {
            // The page number is one-based: the third of five pages shows as 3/5.
            bar.subtitle = "${items_pager.currentItem + 1}/${mFiles.size}"
        }
    }

    /**
     * Decoding, filtering and writing run on a new thread, and the UI work is posted back with
     * runOnUiThread. The filter is always applied to the source, so a second filter replaces the
     * first rather than stacking on it. The result is saved at JPEG quality 100 in the source's
     * folder under a UUID-prefixed name, so /x/p.jpg gives /x/<uuid>p.jpg. If the file cannot be
     * opened, the page keeps its earlier altered path.
     */
    fun applyFilter(filter: Filter) {
        showProgress(Style.CUBE_GRID, getString(com.scanlibrary.R.string.applying_filter))
        val runnable = Runnable {
            val original = mFiles[items_pager.currentItem]
            val bitmap = loadBitmap(original)
            val filteredBitmap = filter.processFilter(bitmap)
            try {
                val file = File(original)
                val name = UUID.randomUUID().toString() + file.name
                val altered = File(file.parent, name)

                FileOutputStream(altered).use { filteredBitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
                mAlteredFiles[items_pager.currentItem] = altered.absolutePath
                Utils.log("applying filter..." + filter.name + " new file : " + altered.absolutePath)
            } catch (e: FileNotFoundException) {
                Utils.log("exception applying filter... ${e.message}")
                e.printStackTrace()
            }
            runOnUiThread {
                dismissCustomProgress()
                mFileAdapter.notifyItemChanged(items_pager.currentItem)
            }
        }
        Thread(runnable).start()
    }

    fun rotateRight() {
        if (!mRotationInProgress) {
            // A new RotateTask rotates clockwise by default.
            RotateTask().execute()
        }
    }

    fun rotateLeft() {
        if (!mRotationInProgress) {
            val rotateTask = RotateTask()
            // Must be set before execute, because onPreExecute and doInBackground read it.
            rotateTask.mRotateRight = false
            rotateTask.execute()
        }
    }

    /**
     * Saves the current page order to the database record named by the launch intent's "id" extra,
     * which must be present. File names are joined with a trailing bar, so pages /a/1.jpg and
     * /a/2.jpg give "1.jpg|2.jpg|", and the current time is stored with them.
     */
    fun addFileToDocument() {
        val id = intent?.getStringExtra("id")!!
        var files = ""
        for (file in mFiles) {
            files += File(file).name + "|"
        }
        val db = NewDBManager(this)
        db.updateFilesInDocument(id, files, System.currentTimeMillis())
    }

    fun prepareThumbnail(source: String) {
        // Empties the strip at once so previews from an earlier page are not shown while new ones
        // are built.
        thumbnailItemList.clear()
        mFilterAdapter.notifyDataSetChanged()

        val runnable = Runnable {
            val bitmap = loadBitmap(source)
            if (bitmap != null) {
                var maxWidth = mFilterItemHeight
                var maxHeight = mFilterItemHeight
                val bmpHeight = bitmap.height
                val bmpWidth = bitmap.width

                // Fits the bitmap inside an item-sized square while keeping its aspect ratio,
                // using integer division. With an item of 200, a 4000x3000 image gives 200x150 and
                // a 3000x4000 image gives 150x200; a square image takes the second branch and
                // gives 200x200.
                if (bitmap.width > bitmap.height) {
                    maxHeight = (maxHeight * bitmap.height) / bitmap.width
                } else {
                    maxWidth = (maxWidth * bitmap.width) / bitmap.height
                }
                mThumbHeight = maxHeight
                mThumbWidth = maxWidth

                Utils.log("maxWidth $maxWidth maxHeight $maxHeight")
                Utils.log("bmpWidth $bmpWidth bmpHeight $bmpHeight")
                val thumbImage = Bitmap.createScaledBitmap(bitmap, maxWidth, maxHeight, false)
                // The first preview is the unfiltered image, followed by one preview per filter in
                // the pack; all share the same scaled bitmap until processThumbs returns the list
                // that the adapter shows.
                val normal = ThumbnailItem()
                normal.image = thumbImage
                normal.filterName = getString(R.string.filter_normal)
                MyThumbnailsManager.addThumb(normal)

                val filters = MyFilterPack.getFilterPack(this)
                for (filter in filters) {
                    val item = ThumbnailItem()
                    item.image = thumbImage
                    item.filter = filter
                    item.filterName = filter.name
                    MyThumbnailsManager.addThumb(item)
                }
                val thumbs = MyThumbnailsManager.processThumbs(this)
                thumbnailItemList.addAll(thumbs)
            }
            Utils.log("total thumnails " + thumbnailItemList.size)
            // Runs even when the bitmap could not be loaded, so the progress dialog is always
            // dismissed and the strip opens, empty in that case.
            runOnUiThread {
                dismissCustomProgress()
                animateShowFilters()
                mFilterAdapter.notifyDataSetChanged()
            }
        }
        Thread(runnable).start()
    }

    /**
     * Both animations start together. The strip and the dimmed background become VISIBLE only when
     * their own animation ends.
     */
    fun animateShowFilters() {
        val slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_up)
        val appear = AnimationUtils.loadAnimation(this, R.anim.appear)
        slideUp.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                filter_recycler.visibility = View.VISIBLE
            }

            override fun onAnimationStart(animation: Animation?) {
            }
        })
        appear.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                filters_bg.visibility = View.VISIBLE
            }

            override fun onAnimationStart(animation: Animation?) {
            }
        })
        filter_recycler.startAnimation(slideUp)
        filters_bg.startAnimation(appear)
    }

    /**
     * When the slide-out ends, the strip is hidden, its list is emptied, a fresh adapter is
     * attached and the thumbnail manager is cleared, so the next launchFilters starts from
     * nothing.
     */
    fun animateHideFilters() {
        val slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_down)
        val appear = AnimationUtils.loadAnimation(this, R.anim.disappear)
        slideUp.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                filter_recycler.visibility = View.GONE
                thumbnailItemList.clear()

                mFilterAdapter = FilterAdapter()
                filter_recycler.adapter = mFilterAdapter
                mFilterAdapter.notifyDataSetChanged()
                MyThumbnailsManager.clearThumbs()
            }

            override fun onAnimationStart(animation: Animation?) {
            }
        })
        appear.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                filters_bg.visibility = View.GONE
            }

            override fun onAnimationStart(animation: Animation?) {
            }
        })
        filter_recycler.startAnimation(slideUp)
        filters_bg.startAnimation(appear)
    }

    /**
     * This rotates the source by the same angle as the altered copy, so a later filter, which
     * starts from the source, keeps the new orientation. It runs on its own thread and is joined,
     * so RotateTask's onPostExecute waits for this file to be written.
     */
    fun secondaryRotate(path: String, degrees: Float) {
        val runnable = Runnable {
            val bitmap = loadBitmap(path)
            if (bitmap != null) {
                val matrix = Matrix()
                matrix.postRotate(degrees)
                Utils.log("Initial size : ${File(path).length()} width : ${bitmap.width} height : ${bitmap.height}")

                val rotated = Bitmap.createBitmap(
                    bitmap,
                    0,
                    0,
                    bitmap.width,
                    bitmap.height,
                    matrix,
                    true
                )

                bitmap.recycle()

                try {
                    FileOutputStream(path).use { rotated.compress(Bitmap.CompressFormat.JPEG, 100, it) }
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                }
                mRotationInProgress = false
                Utils.log("Secondary rotate complete")
            }
        }
        val thread = Thread(runnable)
        thread.start()
        thread.join()
    }

    /**
     * Holds the views of one doc_item_preview cell in the filter strip. The click listener set
     * here is replaced in FilterAdapter.onBindViewHolder.
     */
    class FilterViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        var mImage: ImageView
        var mName: TextView
        var mFileInfo: TextView
        var mTime: TextView
        var mCardView: CardView
        var mItemOptions: View
        var mMenuOptions: View
        var mFileName: String? = null
        var mPosition = 0
        var mMime: String? = null

        init {
            mImage = itemView.findViewById(R.id.attachment_item)
            mName = itemView.findViewById(R.id.attachment_name)
            mTime = itemView.findViewById(R.id.file_date)
            mFileInfo = itemView.findViewById(R.id.file_info)
            mCardView = itemView.findViewById(R.id.cardview)
            mItemOptions = itemView.findViewById(R.id.item_options)
            mMenuOptions = itemView.findViewById(R.id.options)

            mImage.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            when (v.id) {
            }
        }
    }

    inner class FilterAdapter :
        RecyclerView.Adapter<FilterViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterViewHolder {
            // Inflated with no parent, so the row's layout params come from the layout manager;
            // onBindViewHolder then sets the sizes it needs.
            val itemView = layoutInflater.inflate(R.layout.doc_item_preview, null)
            return FilterViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            return thumbnailItemList.size
        }

        /**
         * Makes the card a mFilterItemHeight square and gives the image the thumbnail size from
         * prepareThumbnail. A tap closes the strip and applies that item's filter to the current
         * page.
         */
        override fun onBindViewHolder(holder: FilterViewHolder, position: Int) {
            val thumbItem = thumbnailItemList[position]
            var cardViewparams: ViewGroup.LayoutParams = holder.mCardView.getLayoutParams()
            cardViewparams.height = mFilterItemHeight
            cardViewparams.width = mFilterItemHeight
            holder.mCardView.setLayoutParams(cardViewparams)

            val imageViewParams: ViewGroup.LayoutParams = holder.mImage.getLayoutParams()
            imageViewParams.height = mThumbHeight
            imageViewParams.width = mThumbWidth
            holder.mImage.setLayoutParams(imageViewParams)

            holder.mItemOptions.visibility = View.GONE
            holder.mImage.setImageBitmap(thumbItem.image)
            holder.mImage.scaleType = ImageView.ScaleType.FIT_XY
            holder.mImage.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    animateHideFilters()
                    applyFilter(thumbItem.filter)
                }
            })
        }
    }

    class DocViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        var mImage: PhotoView

        init {
            // Each pager page is a zoomable PhotoView.
            mImage = itemView.findViewById(R.id.doc_item)
        }

        override fun onClick(v: View) {
            when (v.id) {
            }
        }
    }

    inner class FileAdapter :
        RecyclerView.Adapter<DocViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DocViewHolder {
            val itemView = layoutInflater.inflate(R.layout.doc_item, parent, false)
            return DocViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: DocViewHolder, position: Int) {
            // Loads the altered file with a preview at one tenth of full size shown first. Keying
            // the cache on the file's lastModified time means an image rewritten at the same path,
            // as rotation does, is decoded again instead of being served from the cache.
            Glide.with(this@NewScanActivity).load("file://" + mAlteredFiles[position])
                .thumbnail(0.1f)
                .signature(ObjectKey(File(mAlteredFiles[position]).lastModified()))
                .into(holder.mImage)

            mImageMap.remove(position.toString())
            mImageMap[position.toString()] = holder.mImage
        }

        override fun getItemCount(): Int {
            return mAlteredFiles.size
        }
    }

    /**
     * Rotates the current page by 90 degrees off the main thread. The Boolean result is passed to
     * onPostExecute, which does not read it.
     */
    inner class RotateTask : AsyncTask<Void?, Void?, Boolean>() {
        var mRotateRight = true

        /**
         * Runs on the main thread before the work starts. It shows a progress dialog whose style
         * depends on the direction and raises the in-progress flag.
         */
        override fun onPreExecute() {
            if (mRotateRight) {
                showProgress(Style.WANDERING_CUBES, getString(R.string.rotating), false)
            } else {
                showProgress(null, getString(R.string.rotating), false)
            }

            mRotationInProgress = true
            super.onPreExecute()
        }

        /**
         * Rotates the altered file first. The source is rotated too only when it is a different
         * file, so an unfiltered page is never turned twice. For example, after a filter a right
         * turn rotates both uuidp.jpg and p.jpg by 90 degrees, so a later filter keeps the new
         * orientation.
         */
        override fun doInBackground(vararg voids: Void?): Boolean? {
            val source = mFiles[items_pager.currentItem]
            val altered = mAlteredFiles[items_pager.currentItem]
            val rotateAngle = if (mRotateRight) 90f else -90f
            rotateImage(altered, rotateAngle)
            if (!TextUtils.equals(source, altered)) {
                secondaryRotate(source, rotateAngle)
            }
            return false
        }

        /**
         * Runs on the main thread after doInBackground returns, including the joined rotation of
         * the source. It redraws the page, closes the progress dialog, clears the flag and logs a
         * ROTATE event.
         */
        override fun onPostExecute(aBoolean: Boolean?) {
            mFileAdapter.notifyItemChanged(items_pager.currentItem)

            dismissCustomProgress()
            mRotationInProgress = false

            logEvent("ROTATE")
            super.onPostExecute(aBoolean)
        }

        /**
         * Rotates the decoded bitmap with a matrix and writes it back over the same path as a
         * quality-100 JPEG, recycling the decoded bitmap first. When the bitmap cannot be loaded,
         * nothing is written and the file stays as it was.
         */
        fun rotateImage(path: String, degrees: Float) {
            val bitmap = loadBitmap(path)
            if (bitmap != null) {
                val matrix = Matrix()
                matrix.postRotate(degrees)

                Utils.log("Initial size : ${File(path).length()} width : ${bitmap.width} height : ${bitmap.height}")
                val rotated = Bitmap.createBitmap(
                    bitmap,
                    0,
                    0,
                    bitmap.width,
                    bitmap.height,
                    matrix,
                    true
                )

                bitmap.recycle()

                try {
                    FileOutputStream(path).use { rotated.compress(Bitmap.CompressFormat.JPEG, 100, it) }
                    Utils.log("After rotate size : ${File(path).length()} width : ${rotated.width} height : ${rotated.height}")
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                }
            }
            Utils.log("First rotate complete")
        }
    }
}
