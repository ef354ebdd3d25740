/*
 * Shows scanned page images in a swipeable pager and lets the user rotate, crop, filter, retake,
 * delete, share or save pages, or send them to other editors, before returning the page list to
 * the caller. Two lists are kept in step by index: mFiles holds each page's source path and
 * mAlteredFiles holds the path that is shown and returned, and nearly every action uses the
 * pager's current item as its index into both. Filtering builds thumbnails from the source on a
 * worker thread, shows them in FilterAdapter, and writes the chosen result to a new file recorded
 * in mAlteredFiles. Rotation runs through RotateTask, which overwrites the shown file in place;
 * when the page is filtered, secondaryRotate also rotates the source on another thread, and
 * mRotationInProgress blocks new rotations until that finishes. Results from editor activities
 * arrive in onActivityResult, which refreshes the page and marks the result as changed, and
 * returnResult sends mAlteredFiles back.
 */
package photo.pdf.maker.activity

import android.Manifest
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
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.bumptech.glide.Glide
import com.bumptech.glide.signature.ObjectKey
import com.github.ybq.android.spinkit.Style
import com.scanlibrary.ScanActivity
import com.zomato.photofilters.imageprocessors.Filter
import com.zomato.photofilters.utils.ThumbnailItem

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.UUID

import photo.pdf.maker.BaseActivity
import photo.pdf.maker.MyFilterPack
import photo.pdf.maker.MyThumbnailsManager
import photo.pdf.maker.NewDBManager
import photo.pdf.maker.R
import photo.pdf.maker.Utils
import photo.pdf.maker.camera.activities.MainScanActivity

import uk.co.senab.photoview.PhotoView

class PostScanPagerActivity : BaseActivity() {
    /**
     * Source path of each page in pager order; entry i always pairs with mAlteredFiles[i]. It
     * changes only on retake, on insertion of a separate anti-counterfeit file, and on delete.
     */
    var mFiles: ArrayList<String> = ArrayList()
    /**
     * Path shown and returned for each page. It starts as a copy of mFiles and differs from it
     * only after a filter writes a new file, so equal entries mean the page is unfiltered.
     */
    var mAlteredFiles = ArrayList<String>()
    /**
     * Set in RotateTask.onPreExecute and cleared in onPostExecute or, for filtered pages, by
     * secondaryRotate; while it is true rotateLeft and rotateRight do nothing.
     */
    var mRotationInProgress: Boolean = false
    var mMode: Int = 0
    /**
     * Edge in pixels of each square filter card, read from the big_grid_width dimension in
     * setUpFilterRecyclerView before any thumbnail is built.
     */
    var mFilterItemHeight: Int = 0
    var mFullScreen: Boolean = false
    /**
     * Thumbnail size fitted inside mFilterItemHeight with the bitmap's aspect ratio; written on
     * the worker thread in prepareThumbnail and read by FilterAdapter when binding.
     */
    var mThumbWidth: Int = 0
    var mThumbHeight: Int = 0
    /**
     * Filled by prepareThumbnail and emptied when the filter panel hides; FilterAdapter reads its
     * size and items directly.
     */
    var thumbnailItemList = ArrayList<ThumbnailItem>()
    /**
     * Becomes true once a separate anti-counterfeit file is inserted and is sent back as the
     * "added" extra on every later anti-counterfeit result.
     */
    var mFileAddedFlag: Boolean = false
    /**
     * Path removed from disk by deltempFile when it is non-empty.
     */
    var mCreatedFile = ""
    /**
     * Pager position stored when a retake is launched.
     */
    var mRetakePosition: Int = 0
    lateinit var mFileAdapter: FileAdapter
    lateinit var mFilterAdapter: FilterAdapter
     /**
      * PhotoView last bound at each position, keyed by the position as a string; each bind
      * replaces the entry for its position.
      */
     var mImageMap: HashMap<String, ImageView> = HashMap()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_post_scan_pager)
        init()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_rotate, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Back first closes the filter panel if it is open, leaves directly when no pages remain, and
     * otherwise asks before discarding.
     */
    override fun onBackPressed() {
        val recyclerView = findViewById<View>(R.id.filter_recycler) as RecyclerView
        if (recyclerView.visibility == View.VISIBLE) {
            animateHideFilters()
        } else if (mFiles.size == 0) {
            super.onBackPressed()
        } else {
            confirmDiscard()

        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            // Home mirrors onBackPressed; only the empty-list case returns early, the other
            // branches fall through to super.
            android.R.id.home -> {
                val recyclerView = findViewById<View>(R.id.filter_recycler) as RecyclerView
                if (recyclerView.visibility == View.VISIBLE) {
                    animateHideFilters()
                } else if (mFiles.size == 0) {
                    finish()
                    return true
                } else {
                    confirmDiscard()
                }
            }
            R.id.menu_delete -> confirmFileDelete()
            R.id.menu_anti_counterfeit -> launchImageAntiCounter()
            R.id.menu_rotate_left -> rotateLeft()
            R.id.menu_rotate_right -> rotateRight()
            R.id.menu_share -> shareDocFiles()

        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        deltempFile()
        super.onDestroy()
    }

    /**
     * Called from onDestroy before super so the file is gone whichever way the screen closes; an
     * empty path or a missing file is skipped.
     */
    fun deltempFile() {
        if (!TextUtils.isEmpty(mCreatedFile)) {
            val f = File(mCreatedFile)
            if (f.exists()) {
                f.delete()
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Only PERMISSION_WRITE_EXTERNAL is handled, and the grant is checked with
        // checkSelfPermission rather than grantResults, so the save runs whenever the permission
        // is held.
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
        // A retake hands back a new file path; the crop, text, paint and canvas editors are
        // handled as having changed the current file at its existing path, so those only need a
        // rebind.
        if (requestCode == ACTIVITY_RETAKE) {
            if (resultCode == RESULT_OK) {
                // replacePhoto ignores a null path or a path whose file does not exist.
                val newPhoto = data?.getStringExtra("path")
                replacePhoto(newPhoto)
            }
        } else if (requestCode == ACTIVITY_SECOND_CROP || requestCode == ACTIVITY_ADD_TEXT || requestCode == ACTIVITY_PAINT || requestCode == ACTIVITY_CANVAS) {
            if (resultCode == RESULT_OK) {
                val viewPager = findViewById<View>(R.id.items_pager) as ViewPager2
                // The page reloads because FileAdapter keys Glide's cache on the file's
                // lastModified time, which changes when a file is rewritten.
                mFileAdapter.notifyItemChanged(viewPager.currentItem)
                setResult(RESULT_OK)
            }
        } else if (requestCode == ACTIVITY_ANTI_COUNTERFEIT_IMAGE) {
            if (resultCode == RESULT_OK) {
                // When overwrite is false, the editor made a separate file. It is inserted right
                // after its source in both lists, and the document's stored file list is rewritten.
                val overwrite = data!!.getBooleanExtra("overwrite", false)
                val origFile = data.getStringExtra("file")
                val newFile = data.getStringExtra("newfile")
                if (!overwrite) {
                    mFileAddedFlag = true
                    // Example: pages [a, b, c] with origFile b and newFile n become [a, b, n, c];
                    // the pager then moves to index 2 and the subtitle reads 3/4.
                    for (i in mFiles.indices) {
                        if (TextUtils.equals(mFiles.get(i), origFile)) {
                            mFiles.add(i + 1, newFile!!)
                            mAlteredFiles.add(i + 1, newFile)
                            break
                        }
                    }
                    mFileAdapter.notifyDataSetChanged()
                    findViewById<ViewPager2>(R.id.items_pager).currentItem = mFiles.indexOf(newFile)
                    updateSubtitle()
                    // Rewrites the stored file list only after mFiles already holds the new file,
                    // so the saved order matches the pager.
                    addFileToDocument()
                } else {
                    mFileAdapter.notifyDataSetChanged()
                }

                // The "added" extra carries mFileAddedFlag in both branches, so an insert made
                // earlier in this session stays reported after a later overwrite.
                val intent = Intent()
                intent.putExtra("added", mFileAddedFlag)
                setResult(RESULT_OK, intent)
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Toolbar and the filter list's layout manager are set up first; adapters, the page listener
     * and buttons exist only when the "files" extra holds at least one path, otherwise the screen
     * finishes with RESULT_CANCELED.
     */
    fun init() {
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        setUpFilterRecyclerView()

        val files = intent?.getStringArrayListExtra("files")
        if (files != null && files.size > 0) {
            for (file in files) mFiles.add(file)
            // Both lists start with the same paths, so every page begins in the unfiltered state.
            mAlteredFiles.addAll(mFiles)
            Utils.log("total files : " + files.size)

            mFileAdapter = FileAdapter()
            mFilterAdapter = FilterAdapter()
            val filterRecycler = findViewById<View>(R.id.filter_recycler) as RecyclerView
            filterRecycler.adapter = mFilterAdapter
            val pager = findViewById<View>(R.id.items_pager) as ViewPager2
            pager.adapter = mFileAdapter
            // Each page change refreshes the "n/total" subtitle.
            findViewById<ViewPager2>(R.id.items_pager).registerOnPageChangeCallback(object:ViewPager2.OnPageChangeCallback(){
                override fun onPageSelected(position: Int) {

                    updateSubtitle()
                    super.onPageSelected(position)
                }
            })
            initButtons()

            updateSubtitle()

            val holder = findViewById<View>(R.id.ad_holder) as LinearLayout
            setAdHolder(holder)
        } else {
            Toast.makeText(this, "No files scanned!", Toast.LENGTH_SHORT).show()
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    /**
     * Shares the shown paths (mAlteredFiles), so filtered versions are sent. On KITKAT and newer
     * the URIs come from FileProvider with the package name as authority;
     * FileProvider.getUriForFile throws IllegalArgumentException for a path outside the provider's
     * configured roots.
     */
    fun shareDocFiles() {

        val fileUris = ArrayList<Uri>()
        for (filePath in mAlteredFiles) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                fileUris.add(FileProvider.getUriForFile(this, packageName, File(filePath)))
            }else{
                fileUris.add(Uri.parse("file://"+filePath))
            }
        }

        val share = Intent(Intent.ACTION_SEND_MULTIPLE)
        // The wildcard type lets the chooser offer targets for any file kind.
        share.type = "*/*"
        // The read-URI grant lets the receiving app open the provider URIs.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris)

        startActivity(Intent.createChooser(share, getString(R.string.share)))
    }

    /**
     * Horizontal list; its adapter is attached later in init once pages exist.
     */
    fun setUpFilterRecyclerView() {
        mFilterItemHeight = resources.getDimension(R.dimen.big_grid_width).toInt()
        val filterRecycler = findViewById<View>(R.id.filter_recycler) as RecyclerView
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        filterRecycler.layoutManager = layoutManager
    }

    /**
     * Each button acts on the pager's current page.
     */
    fun initButtons() {
        findViewById<TextView>(R.id.edit).setOnClickListener { }
        findViewById<TextView>(R.id.delete).setOnClickListener { confirmFileDelete() }
        findViewById<TextView>(R.id.retake).setOnClickListener { launchRetakePhoto() }
        findViewById<ImageButton>(R.id.doneButton).setOnClickListener { returnResult() }
        findViewById<TextView>(R.id.crop).setOnClickListener { secondaryCrop() }
        findViewById<TextView>(R.id.filters).setOnClickListener {
            val recyclerView = findViewById<View>(R.id.filter_recycler) as RecyclerView
            // GONE and INVISIBLE both count as hidden, so the filters button toggles the panel.
            if (recyclerView.visibility == View.GONE || recyclerView.visibility == View.INVISIBLE) {
                launchFilters()
            } else {
                animateHideFilters()
            }
        }

        // Tapping the dimmed backdrop closes the panel and does nothing while the panel is hidden.
        findViewById<RelativeLayout>(R.id.filters_bg).setOnClickListener {
            val recyclerView = findViewById<View>(R.id.filter_recycler) as RecyclerView
            if (recyclerView.visibility == View.VISIBLE) {
                animateHideFilters()
            }
        }
    }

    /**
     * Thumbnails are built from the source path in mFiles, not the shown file, so filters never
     * stack on an earlier filter.
     */
    fun launchFilters() {
        showProgress(Style.CUBE_GRID, getString(R.string.loading_filters))
        val source = mFiles[findViewById<ViewPager2>(R.id.items_pager).currentItem]
        Utils.log("Preparing thum : $source")
        prepareThumbnail(source)
    }

    /**
     * Sends the current source path; onActivityResult handles both the overwrite and separate-file
     * replies.
     */
    private fun launchImageAntiCounter() {
        val origFile = mFiles[findViewById<ViewPager2>(R.id.items_pager).currentItem]
        val intent = Intent(this, ImageAntiCounterfeitActivity::class.java)
        intent.putExtra("file", origFile)
        startActivityForResult(intent, ACTIVITY_ANTI_COUNTERFEIT_IMAGE)
    }

    /**
     * Copies the current page's source file (mFiles, not the filtered copy) into a folder named
     * after the app under the public Pictures directory. A name clash gets a random UUID prefix,
     * and the media scanner is told about the new file so galleries list it.
     */
    private fun saveImageToGalleryLegacy() {
        val storageDir =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        val title = getString(R.string.app_name)
        val createdFolder = File(storageDir, title)
        if (!createdFolder.exists()) {
            createdFolder.mkdirs()
        }
        // If the source file is gone, nothing is copied and only a toast is shown.
        val origFile = File(mFiles[findViewById<ViewPager2>(R.id.items_pager).currentItem])
        if (origFile.exists()) {
            var imageFile = File(createdFolder, origFile.name)
            if (imageFile.exists()) {
                val uniqueName = UUID.randomUUID().toString() + origFile.name
                imageFile = File(createdFolder, uniqueName)
            }
            val src = mFiles[findViewById<ViewPager2>(R.id.items_pager).currentItem]
            val dest = imageFile.absolutePath
            Utils.copyFile(src, dest)
            Utils.log("src : " + mFiles[findViewById<ViewPager2>(R.id.items_pager).currentItem] + " dest : " + imageFile.absolutePath)
            Toast.makeText(this, "Image Saved", Toast.LENGTH_SHORT).show()
            MediaScannerConnection.scanFile(this, arrayOf(imageFile.absolutePath), null) { _, _ -> }
        } else {
            Toast.makeText(this, "File not found!", Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * Sends the shown file as "file" and, only when the page is filtered, the source as
     * "extrafile"; "cleartemp" is passed as false.
     */
    fun secondaryCrop() {
        val origFile = mFiles[findViewById<ViewPager2>(R.id.items_pager).currentItem]
        val currentFile = mAlteredFiles[findViewById<ViewPager2>(R.id.items_pager).currentItem]
        val intent = Intent(this, ScanActivity::class.java)
        intent.putExtra("cleartemp", false)
        if (!TextUtils.equals(origFile, currentFile)) {
            intent.putExtra("extrafile", origFile)
        }
        intent.putExtra("file", currentFile)
        Utils.log("Extra file $origFile")
        // On success onActivityResult only rebinds the page, so the crop shows only if written
        // back to the same path.
        startActivityForResult(intent, ACTIVITY_SECOND_CROP)
    }

    /**
     * The delete button in the dialog runs deleteCurrentFile; cancel passes a null listener.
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
     * Discard finishes without calling setResult, so the caller receives whatever result was last
     * set.
     */
    fun confirmDiscard() {
        showError(
            getString(R.string.confirm_discard),
            getString(R.string.confirm_discard_message),
            getString(R.string.discard),
            DialogInterface.OnClickListener { _, _ -> finish() },
            getString(R.string.cancel),
            null
        )
    }

    /**
     * Removes the same index from both lists and deletes both files from disk; for an unfiltered
     * page both paths are the same, so the second delete finds nothing. The screen closes once the
     * last page is gone.
     */
    fun deleteCurrentFile() {
        val deletedFile = mFiles.removeAt(findViewById<ViewPager2>(R.id.items_pager).currentItem)
        File(deletedFile).delete()
        val deletedAlteredFile =
            mAlteredFiles.removeAt(findViewById<ViewPager2>(R.id.items_pager).currentItem)
        File(deletedAlteredFile).delete()
        mFileAdapter.notifyItemRemoved(findViewById<ViewPager2>(R.id.items_pager).currentItem)
        updateSubtitle()
        if (mFiles.size == 0) finish()
    }

    /**
     * Returns the shown paths, filtered copies included, under the "files" extra.
     */
    fun returnResult() {
        val intent = Intent()
        intent.putExtra("files", mAlteredFiles)
        setResult(RESULT_OK, intent)
        finish()

    }

    /**
     * Opens the camera screen with mode 1; the new photo's path comes back through
     * onActivityResult as ACTIVITY_RETAKE.
     */
    fun launchRetakePhoto() {
        mRetakePosition = findViewById<ViewPager2>(R.id.items_pager).currentItem
        val i = Intent(this, MainScanActivity::class.java)
        i.putExtra("mode", 1)
        startActivityForResult(i, ACTIVITY_RETAKE)
    }

    /**
     * Deletes the old source file and points both lists at the new photo, so the page returns to
     * the unfiltered state.
     */
    fun replacePhoto(path: String?) {
        if (path != null && File(path).exists()) {
            val currentFile =
                mFiles[findViewById<ViewPager2>(R.id.items_pager).currentItem]
            File(currentFile).delete()
            mFiles[findViewById<ViewPager2>(R.id.items_pager).currentItem] = path
            mAlteredFiles[findViewById<ViewPager2>(R.id.items_pager).currentItem] = path
            mFileAdapter.notifyItemChanged(findViewById<ViewPager2>(R.id.items_pager).currentItem)
        }
    }

    /**
     * Example: the third of five pages shows "3/5"; the pager index is zero-based, hence the +1.
     */
    fun updateSubtitle() {
        val ab = supportActionBar
        if (ab != null) {
            ab.subtitle = "${findViewById<ViewPager2>(R.id.items_pager).currentItem + 1}" + "/" + mFiles.size
        }
    }

    /**
     * Loads the source, applies the filter on a worker thread and saves the result as a JPEG at
     * quality 100 under a new name (random UUID plus the source name) in the same folder. Only the
     * shown path changes, so choosing another filter replaces the effect instead of adding to it.
     */
    fun applyFilter(filter: Filter) {
        showProgress(Style.CUBE_GRID, getString(R.string.applying_filter))
        val runnable = Runnable {
            val origPath =
                mFiles[findViewById<ViewPager2>(R.id.items_pager).currentItem]
            val origBmp = loadBitmap(origPath)
            val filteredBmp = if (origBmp != null) filter.processFilter(origBmp) else null

            // A failed load or a null filter result writes nothing, but the progress dialog is
            // still dismissed below.
            if (filteredBmp != null) try { //create a file to write bitmap data
                val f = File(origPath)
                val fileName = UUID.randomUUID().toString() + f.name
                val newFile = File(f.parent, fileName)
                val fos = FileOutputStream(newFile)
                //Write the filtered bitmap as JPEG
                fos.use { filteredBmp.compress(Bitmap.CompressFormat.JPEG, 100, it) }

                mAlteredFiles[findViewById<ViewPager2>(R.id.items_pager).currentItem] =
                    newFile.absolutePath
                Utils.log(
                    "applying filter..." + filter.getName() + " new file : " + newFile.absolutePath
                )
            } catch (e: FileNotFoundException) {
                Utils.log("exception applying filter... " + e.message)
                e.printStackTrace()
            }
            // Views may be touched only on the main thread, so the dialog and the rebind are
            // posted there.
            runOnUiThread {
                dismissCustomProgress()
                mFileAdapter.notifyItemChanged(findViewById<ViewPager2>(R.id.items_pager).currentItem)
            }
        }
        Thread(runnable).start()

    }

    /**
     * RotateTask rotates right by default.
     */
    fun rotateRight() {
        if (!mRotationInProgress) RotateTask().execute()
    }

    /**
     * The direction must be set before execute so onPreExecute and doInBackground see it.
     */
    fun rotateLeft() {
        if (!mRotationInProgress) {
            val rotateTask = RotateTask()
            rotateTask.mRotateRight = false
            rotateTask.execute()
        }
    }

    /**
     * Stores the file names only, each followed by "|", in mFiles order, with the current time,
     * for the document in the "id" extra; a missing id throws NullPointerException. Example:
     * /x/a.jpg and /x/b.jpg give "a.jpg|b.jpg|".
     */
    fun addFileToDocument() {
        val id = intent?.getStringExtra("id") ?: throw NullPointerException()
        var files = ""
        for (file in mFiles) {
            files += File(file).name + "|"
        }
        NewDBManager(this).updateFilesInDocument(id, files, System.currentTimeMillis())
    }

    /**
     * The list is emptied and the adapter refreshed on the calling thread first, so old thumbnails
     * vanish before the worker starts.
     */
    fun prepareThumbnail(origFilePath: String) {
        thumbnailItemList.clear()
        mFilterAdapter.notifyDataSetChanged()
        val runnable = Runnable {
            var bmpOriginal = loadBitmap(origFilePath)
            if (bmpOriginal != null) {
                var thumbWidth = mFilterItemHeight
                var thumbHeight = mFilterItemHeight
                val bmpHeight = bmpOriginal.height
                val bmpWidth = bmpOriginal.width

                // Example with mFilterItemHeight 200: a 4000x3000 bitmap gives 200x150
                // (200*3000/4000), a 3000x4000 one gives 150x200, and a square stays 200x200;
                // integer division drops any remainder.
                if (bmpWidth > bmpHeight) {
                    // Split for landscape
                    thumbHeight = mFilterItemHeight * bmpHeight / bmpWidth
                } else if (bmpWidth < bmpHeight) {
                    // Split for portrate
                    thumbWidth = mFilterItemHeight * bmpWidth / bmpHeight
                }
                mThumbWidth = thumbWidth
                mThumbHeight = thumbHeight
                Utils.log("maxWidth $thumbWidth maxHeight $thumbHeight")
                Utils.log("bmpWidth $bmpWidth bmpHeight $bmpHeight")

                bmpOriginal = Bitmap.createScaledBitmap(
                    bmpOriginal, thumbWidth, thumbHeight, false
                )

                // The first entry has no filter and carries the "normal" label, so it appears as
                // the unfiltered choice.
                val noneFilterThumb = ThumbnailItem()
                noneFilterThumb.image = bmpOriginal
                noneFilterThumb.filterName = getString(R.string.filter_normal)
                MyThumbnailsManager.addThumb(noneFilterThumb)

                // Every filter in the pack gets an item that shares the one scaled bitmap; the
                // items returned by MyThumbnailsManager.processThumbs are what the list shows.
                val filters = MyFilterPack.getFilterPack(this)
                for (filter in filters) {
                    val thumbnailItem = ThumbnailItem()
                    thumbnailItem.image = bmpOriginal
                    thumbnailItem.filter = filter
                    thumbnailItem.filterName = filter.name
                    MyThumbnailsManager.addThumb(thumbnailItem)
                }

                val thumbs = MyThumbnailsManager.processThumbs(this)
                thumbnailItemList.addAll(thumbs)

            }
            // If the bitmap fails to load, the list stays empty but the panel still opens.
            Utils.log("total thumnails " + thumbnailItemList.size)

            runOnUiThread {
                dismissCustomProgress()
                animateShowFilters()
                mFilterAdapter.notifyDataSetChanged()
            }
        }
        Thread(runnable).start()
    }

    /**
     * The list and backdrop become VISIBLE only when their animations end, so the visibility
     * checks elsewhere treat the panel as closed while it slides in.
     */
    fun animateShowFilters() {
        val slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_up)
        val appear = AnimationUtils.loadAnimation(this, R.anim.appear)
        slideUp.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                (findViewById<View>(R.id.filter_recycler) as RecyclerView).visibility =
                    View.VISIBLE
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        appear.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                (findViewById<View>(R.id.filters_bg) as RelativeLayout).visibility = View.VISIBLE
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })

        (findViewById<View>(R.id.filter_recycler) as RecyclerView).startAnimation(slideUp)
        (findViewById<View>(R.id.filters_bg) as RelativeLayout).startAnimation(appear)
    }

    /**
     * When the slide-down ends, the list is hidden, its thumbnails are cleared, a fresh
     * FilterAdapter is attached and MyThumbnailsManager is emptied, so the next launch starts from
     * nothing.
     */
    fun animateHideFilters() {
        val slideDown = AnimationUtils.loadAnimation(this, R.anim.slide_down)
        val disappear = AnimationUtils.loadAnimation(this, R.anim.disappear)
        slideDown.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                (findViewById<View>(R.id.filter_recycler) as RecyclerView).visibility = View.GONE
                thumbnailItemList.clear()
                mFilterAdapter = FilterAdapter()
                (findViewById<View>(R.id.filter_recycler) as RecyclerView).adapter = mFilterAdapter
                mFilterAdapter.notifyDataSetChanged()

                MyThumbnailsManager.clearThumbs()
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        disappear.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                (findViewById<View>(R.id.filters_bg) as RelativeLayout).visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })

        (findViewById<View>(R.id.filter_recycler) as RecyclerView).startAnimation(slideDown)
        (findViewById<View>(R.id.filters_bg) as RelativeLayout).startAnimation(disappear)
    }

    /**
     * Rotates the current page by 90 degrees off the main thread; set mRotateRight before execute.
     */
    inner class RotateTask : AsyncTask<Void, Void, Boolean>() {
        var mRotateRight = true
        var mSecondaryRotation = false
        override fun onPreExecute() {
            // Right uses the WANDERING_CUBES style and left passes a null style; both show the
            // "rotating" text.
            if (mRotateRight) showProgress(
                Style.WANDERING_CUBES,
                getString(R.string.rotating),
                false
            )
            else showProgress(
                null,
                getString(R.string.rotating),
                false
            )
            mRotationInProgress = true
            super.onPreExecute()
        }

        /**
         * The shown file is always rotated; for a filtered page the source is rotated too, so a
         * later filter or crop from the source keeps the same orientation.
         */
        override fun doInBackground(vararg params: Void): Boolean {
            val origPath =
                mFiles[findViewById<ViewPager2>(R.id.items_pager).currentItem]
            val alteredPath =
                mAlteredFiles[findViewById<ViewPager2>(R.id.items_pager).currentItem]
            // Android's Matrix turns clockwise for positive degrees on screen, so -90 turns left
            // and 90 turns right.
            val rotation: Float = if (!mRotateRight) -90f else 90f
            rotateImage(alteredPath, rotation)
            if (!TextUtils.equals(origPath, alteredPath)) {
                mSecondaryRotation = true
                secondaryRotate(origPath, rotation)
            }
            return false
        }

        /**
         * Rotates with bitmap filtering, frees the original, and overwrites the same path as a
         * JPEG at quality 100. The new lastModified time makes FileAdapter reload the page; a
         * bitmap that fails to load leaves the file unchanged.
         */
        fun rotateImage(filePath: String, rotation: Float) {
            val bitmap = loadBitmap(filePath)
            if (bitmap != null) {
                val matrix = Matrix()
                matrix.postRotate(rotation)
                Utils.log(
                    "Initial size : " + File(filePath).length() +
                            " width : " + bitmap.width + " height : " +
                            bitmap.height
                )
                val rotatedBitmap = Bitmap.createBitmap(
                    bitmap, 0, 0, bitmap.width,
                    bitmap.height, matrix, true
                )
                // The original is recycled only after createBitmap has produced the rotated copy
                // from it.
                bitmap.recycle()
                try {
                    val fOut = FileOutputStream(filePath)
                    fOut.use { rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
                    val size = File(filePath).length()
                    Utils.log(
                        "After rotate size : " + size + " width : " + rotatedBitmap.width + " height : " +
                                rotatedBitmap.height
                    )
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                }
            }
            Utils.log("First rotate complete")

        }

        override fun onPostExecute(result: Boolean) {
            // Rebinds the rotated page and closes the progress dialog before the in-progress flag
            // is settled.
            mFileAdapter.notifyItemChanged(findViewById<ViewPager2>(R.id.items_pager).currentItem)
            dismissCustomProgress()
            // A secondary rotation clears the flag itself once the source is written.
            if (!mSecondaryRotation) mRotationInProgress = false
            logEvent("ROTATE")
            super.onPostExecute(result)
        }
    }

    /**
     * Same rotation as rotateImage, run on its own thread. It clears mRotationInProgress when
     * done, as RotateTask.onPostExecute leaves the flag to it.
     */
    fun secondaryRotate(filePath: String, rotation: Float) {
        // Runs on a plain thread, so RotateTask.onPostExecute can finish before the source is
        // written.
        val runnable = Runnable {
            val bitmap = loadBitmap(filePath)
            if (bitmap != null) {
                val matrix = Matrix()
                matrix.postRotate(rotation)
                Utils.log(
                    "Initial size : " + File(filePath).length() +
                            " width : " + bitmap.width + " height : " +
                            bitmap.height
                )
                val rotatedBitmap = Bitmap.createBitmap(
                    bitmap, 0, 0, bitmap.width,
                    bitmap.height, matrix, true
                )
                bitmap.recycle()
                try {
                    val fOut = FileOutputStream(filePath)
                    fOut.use { rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }

                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                }
                Utils.log("Secondary rotate complete")
            }
            // Cleared even when the bitmap fails to load, so rotation is not blocked for good.
            mRotationInProgress = false
        }
        Thread(runnable).start()
    }

    /**
     * Holds the zoomable PhotoView for one pager page.
     */
    class DocViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        var mImage: PhotoView = itemView.findViewById(R.id.doc_item)

        override fun onClick(v: View) {
            when (v.id) {

            }
        }
    }

    /**
     * Pages come from mAlteredFiles, so the pager shows filtered versions and its count follows
     * that list.
     */
    inner class FileAdapter : RecyclerView.Adapter<DocViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DocViewHolder {
            val view = layoutInflater.inflate(R.layout.doc_item, parent, false)
            return DocViewHolder(view)
        }

        override fun onBindViewHolder(holder: DocViewHolder, position: Int) {
            // A 10% thumbnail shows first; the ObjectKey on lastModified changes Glide's cache key
            // whenever a file is rewritten in place, which is what makes rotations and editor
            // results appear.
            Glide.with(this@PostScanPagerActivity)
                .load("file://" + mAlteredFiles[position])
                .thumbnail(0.1f)
                .signature(
                    ObjectKey(
                        File(
                            mAlteredFiles.get(position)
                        ).lastModified()
                    )
                )
                .into(holder.mImage)
            // Drops any earlier view at this position before recording the newly bound one.
            mImageMap.remove(position.toString())

            mImageMap.put(position.toString(), holder.mImage)
        }

        override fun getItemCount(): Int = mAlteredFiles.size
    }

    /**
     * Looks up the views of the doc_item_preview layout; FilterAdapter hides the options area and
     * replaces the image's click listener when binding.
     */
    class FilterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        var mImage: ImageView
        var mName: TextView
        var mTime: TextView
        var mFileInfo: TextView
        var mMime: String? = null
        var mFileName: String? = null
        var mPosition: Int = 0
        var mItemOptions:View
        var mCardView:CardView
        var mMenuOptions:View

        override fun onClick(v: View) {
            when (v.id) {
            }
        }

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
    }

    /**
     * Shows thumbnailItemList; its contents are built by prepareThumbnail and cleared by
     * animateHideFilters.
     */
    inner class FilterAdapter : RecyclerView.Adapter<FilterViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterViewHolder {
            val itemLayoutView = layoutInflater.inflate(R.layout.doc_item_preview, null)
            return FilterViewHolder(itemLayoutView)
        }

        /**
         * Each card is a square of mFilterItemHeight while the image gets mThumbWidth by
         * mThumbHeight; those sizes share the bitmap's aspect ratio, so FIT_XY does not distort
         * it.
         */
        override fun onBindViewHolder(holder: FilterViewHolder, position: Int) {
            val thumbnailItem = thumbnailItemList[position]
            var layoutParams = holder.mCardView.layoutParams
            layoutParams.height = mFilterItemHeight
            layoutParams.width = mFilterItemHeight
            holder.mCardView.layoutParams = layoutParams
            layoutParams = holder.mImage.layoutParams
            layoutParams.height = mThumbHeight
            layoutParams.width = mThumbWidth
            holder.mImage.layoutParams = layoutParams
            holder.mItemOptions.visibility = View.GONE
            holder.mImage.setImageBitmap(thumbnailItem.image)
            holder.mImage.scaleType = ImageView.ScaleType.FIT_XY
            // A tap closes the panel and filters the current page with this item's filter.
            holder.mImage.setOnClickListener {
                animateHideFilters()
                applyFilter(thumbnailItem.filter)
            }
        }

        override fun getItemCount(): Int {
            return thumbnailItemList.size
        }
    }

    /**
     * Runs when the activity object is constructed, before onCreate; System.loadLibrary throws
     * UnsatisfiedLinkError if the NativeImageProcessor library cannot be found.
     */
    init {
        System.loadLibrary("NativeImageProcessor")
    }
}
