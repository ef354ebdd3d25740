/*
 * Extension properties on any Activity that resolve the post-scan pager screen's views by id each
 * time they are read. Nothing is cached, so repeated reads search the tree again. Reading before
 * the content view is set, or on a layout without the id, fails.
 */
package kotlinx.android.synthetic.main.activity_post_scan_pager

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import photo.pdf.maker.R

// Hand-written stand-ins for the views of activity_post_scan_pager that NewScanActivity uses.
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.ad_holder: ViewGroup get() = findViewById(R.id.ad_holder)
/**
 * The cast to ViewPager2 happens on each read, so the view under this id must be that class.
 */
val Activity.items_pager: ViewPager2 get() = findViewById(R.id.items_pager)
val Activity.filter_recycler: RecyclerView get() = findViewById(R.id.filter_recycler)
val Activity.filters_bg: View get() = findViewById(R.id.filters_bg)
val Activity.doneButton: View get() = findViewById(R.id.doneButton)
val Activity.edit: View get() = findViewById(R.id.edit)
val Activity.delete: View get() = findViewById(R.id.delete)
val Activity.retake: View get() = findViewById(R.id.retake)
val Activity.crop: View get() = findViewById(R.id.crop)
val Activity.filters: View get() = findViewById(R.id.filters)
