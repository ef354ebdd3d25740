/*
 * Shows the image file named by the "file" intent extra and a horizontal strip of filter
 * thumbnails made from it, and lets the user apply one filter to make a new JPEG. init creates the
 * adapter and reads the item size before prepareThumbnail builds the thumbnails on a worker thread
 * through MyThumbnailsManager and MyFilterPack. The UI thread then refreshes the adapter. Tapping
 * a thumbnail runs applyFilter, which writes a new file next to the source and keeps its path in
 * mAlteredFile. The done button either moves that file over the source or returns its path; if
 * neither happens, onDestroy deletes it.
 */
package photo.pdf.maker.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.ybq.android.spinkit.Style
import com.zomato.photofilters.imageprocessors.Filter
import com.zomato.photofilters.utils.ThumbnailItem
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.UUID
import photo.pdf.maker.BaseActivity
import photo.pdf.maker.MyFilterPack
import photo.pdf.maker.MyThumbnailsManager
import photo.pdf.maker.R
import photo.pdf.maker.Utils

class FiltersActivity : BaseActivity() {
    lateinit var mFilterAdapter : FilterAdapter
    /**
     * Side in pixels of each square thumbnail card, taken from big_grid_width; it is also the box
     * each thumbnail is scaled to fit.
     */
    var mFilterItemHeight = 0
    /**
     * Set on the worker thread in prepareThumbnail and used for the image size of every item in
     * onBindViewHolder.
     */
    var mThumbWidth = 0
    var mThumbHeight = 0
    var mSource : String? = ""
    /**
     * Path of the latest filtered file that has not been handed to the caller yet; an empty value
     * means there is none.
     */
    var mAlteredFile : String? = ""
    /**
     * Read from the "replace" extra, true by default; true overwrites the source, false returns
     * the new path to the caller.
     */
    var mReplace = true

    var thumbnailItemList : ArrayList<ThumbnailItem> = ArrayList()

    init {
        // Loads the native library the photofilters processors use, before any Filter runs in this
        // instance.
        System.loadLibrary("NativeImageProcessor")
    }

    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_filters)

        init()
    }

    override fun onDestroy() {
        MyThumbnailsManager.clearThumbs()
        // A filtered file that was not saved is removed with the screen.
        if (!TextUtils.isEmpty(mAlteredFile)) File(mAlteredFile).delete()
        super.onDestroy()
    }

    fun init(){
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        val actionbar: ActionBar? = supportActionBar
        if(actionbar!=null)
            actionbar.setDisplayHomeAsUpEnabled(true)

        mFilterAdapter = FilterAdapter()
        mSource = intent.getStringExtra("file")
        mReplace = intent.getBooleanExtra("replace", true)
        (findViewById<View>(R.id.image) as ImageView).setImageURI(Uri.parse("file://$mSource"))
        setUpFilterRecyclerView()
        (findViewById<View>(R.id.filter_recycler) as RecyclerView).adapter = mFilterAdapter
        // Throws if the intent has no "file" extra, because mSource is read with !!.
        prepareThumbnail(mSource!!)
        val doneButton = findViewById<View>(R.id.doneButton) as ImageButton
        doneButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
               saveFilter()
            }
        })
    }

    fun saveFilter(){
        if (!TextUtils.isEmpty(mAlteredFile)){
            if (mReplace){
                // In replace mode the source is deleted, then the filtered file is moved into its
                // path, so the caller rereads the same path and gets no extra data.
                File(mSource).delete()
                Utils.moveFile(File(mAlteredFile),File(mSource))
                this.setResult(Activity.RESULT_OK)
            }else{
                val data = Intent()
                data.putExtra("result", mAlteredFile)
                this.setResult(Activity.RESULT_OK, data)
            }
            // The file now belongs to the caller, so onDestroy must not delete it.
            mAlteredFile = ""
        }
        // Also runs when no filter was applied; the result is then never set, so the caller gets
        // Android's default RESULT_CANCELED.
        finish()
    }

    fun setUpFilterRecyclerView(){
        mFilterItemHeight = resources.getDimension(R.dimen.big_grid_width).toInt()
        val filterRecycler = findViewById<View>(R.id.filter_recycler) as RecyclerView
        filterRecycler.layoutManager = LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL, false)
    }

    fun prepareThumbnail(source : String){
        // The strip is emptied and redrawn before the worker starts, so it stays blank while the
        // progress view is shown.
        thumbnailItemList.clear()
        mFilterAdapter.notifyDataSetChanged()
        showProgress(Style.CUBE_GRID, getString(R.string.loading_filters))
        val r = Runnable {
            val bitmap : Bitmap? = loadBitmap(source)
            var maxHeight = mFilterItemHeight
            var maxWidth = mFilterItemHeight
            if (bitmap!=null) {
                val bmpHeight = bitmap.height
                val bmpWidth = bitmap.width
                // fit the thumbnail into the square item, keeping the aspect ratio
                if (bmpWidth > bmpHeight) {
                    // Integer math scales the long side to the item size: a 4000x3000 bitmap in a
                    // 300 px item gives width 300 and height 3000*300/4000 = 225, and a 3000x4000
                    // bitmap gives width 225 and height 300.
                    maxHeight = bmpHeight * maxWidth / bmpWidth
                } else {
                    maxWidth = bmpWidth * maxHeight / bmpHeight
                }
                mThumbWidth = maxWidth
                mThumbHeight = maxHeight
                Utils.log("maxWidth $maxWidth maxHeight $maxHeight")
                Utils.log("bmpWidth $bmpWidth bmpHeight $bmpHeight")
                // One scaled bitmap is shared by the "normal" item and every filter item; only the
                // first item has no filter assigned here.
                val thumbImage = Bitmap.createScaledBitmap(bitmap, maxWidth, maxHeight, false)
                var item = ThumbnailItem()
                item.image = thumbImage
                item.filterName = getString(R.string.filter_normal)
                MyThumbnailsManager.addThumb(item)
                for (filter in MyFilterPack.getFilterPack(this)) {
                    item = ThumbnailItem()
                    item.image = thumbImage
                    item.filter = filter
                    item.filterName = filter.name
                    MyThumbnailsManager.addThumb(item)
                }
                // Whatever processThumbs returns is added to the list the adapter reads; the list
                // is filled on this worker thread and shown on the UI thread afterwards.
                thumbnailItemList.addAll(MyThumbnailsManager.processThumbs(this))
                Utils.log("total thumnails ${thumbnailItemList.size}")
            }
            // Runs even if the bitmap could not be loaded, which leaves the progress view
            // dismissed and the strip empty.
            runOnUiThread{
                dismissCustomProgress()
                mFilterAdapter.notifyDataSetChanged()
            }
        }
        Thread(r).start()
    }

    fun applyFilter(filter : Filter){
        showProgress(Style.CUBE_GRID, getString(R.string.applying_filter))
        val r = Runnable {
            // Each filter starts from the source file, not from the previous result, so filters
            // replace each other and never stack.
            val bitmap = loadBitmap(mSource!!)
            val finalImage = filter.processFilter(bitmap)
            try {
                val source = File(mSource)
                // The random UUID prefix gives a unique name in the source's folder; the image is
                // saved as JPEG at quality 100.
                val fileName = UUID.randomUUID().toString() + source.name
                val newFile = File(source.parent, fileName)
                val out = FileOutputStream(newFile)
                out.use { finalImage.compress(Bitmap.CompressFormat.JPEG, 100, it) }
                // The previous filter's file is replaced by this one.
                if (!TextUtils.isEmpty(mAlteredFile)) File(mAlteredFile).delete()
                mAlteredFile = newFile.absolutePath
                Utils.log("applying filter..." + filter.name + " new file : " + newFile.absolutePath)
            } catch(e: FileNotFoundException) {
                // On failure, mAlteredFile keeps its previous value, and the preview shows that
                // file again.
                Utils.log("exception applying filter... " + e.message)
                e.printStackTrace()
            }
            runOnUiThread{
                (findViewById<View>(R.id.image) as ImageView).setImageURI(Uri.parse("file://$mAlteredFile"))
                dismissCustomProgress()
            }
        }
        Thread(r).start()
    }

    /**
     * Binds the thumbnail list using PostScanPagerActivity.FilterViewHolder, not the
     * FilterViewHolder nested in this class.
     */
    inner class FilterAdapter : RecyclerView.Adapter<PostScanPagerActivity.FilterViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PostScanPagerActivity.FilterViewHolder {
            val itemView = layoutInflater.inflate(R.layout.doc_item_preview,null)
            return PostScanPagerActivity.FilterViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            return thumbnailItemList.size
        }

        override fun onBindViewHolder(holder: PostScanPagerActivity.FilterViewHolder, position: Int) {
            val thumbItem = thumbnailItemList[position]
            val cardLayoutParams = holder.mCardView.layoutParams
            // The card is made square at the item size, and the image inside gets the scaled
            // thumbnail size. FIT_XY therefore fills bounds that already match the bitmap's aspect
            // ratio.
            cardLayoutParams.height = mFilterItemHeight
            cardLayoutParams.width = mFilterItemHeight
            holder.mCardView.layoutParams = cardLayoutParams
            val params = holder.mImage.layoutParams
            params.height = mThumbHeight
            params.width = mThumbWidth
            holder.mImage.layoutParams = params
            // Hides the item's options view, which the shared doc_item_preview layout contains but
            // this list does not use.
            holder.mItemOptions.visibility = View.GONE
            holder.mImage.setImageBitmap(thumbItem.image)
            holder.mImage.scaleType = ImageView.ScaleType.FIT_XY
            holder.mImage.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    // Applies the tapped item's filter to the full-size source image, not to the
                    // thumbnail.
                    applyFilter(thumbItem.filter)
                }
            })
        }
    }

    /**
     * Holds one list item's views, looked up by id once when it is built; taps on mImage go to
     * onClick.
     */
    class FilterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        var mImage: ImageView
        var mName: TextView
        var mTime: TextView
        var mFileInfo: TextView
        var mCardView: CardView
        var mItemOptions: View
        var mMenuOptions: View
        var mPosition: Int = 0
        var mFileName: String? = null
        var mMime: String? = null
        override fun onClick(view: View) {
            when (view.id) {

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
}
