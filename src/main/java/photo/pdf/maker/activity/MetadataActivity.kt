/*
 * Edits four PDF metadata strings (title, author, keywords, subject) held in the app config
 * returned by getConfig. init fills the text fields from config and wires the buttons. A
 * click_blocker overlay takes taps and shows an upgrade message unless the PDF metadata feature is
 * in mFeaturesList. Only saveMetadataValues writes the fields back to config; clear only changes
 * the UI, and reset only changes what is shown.
 */
package photo.pdf.maker.activity

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button

import androidx.appcompat.widget.Toolbar

import com.google.android.material.textfield.TextInputEditText

import photo.pdf.maker.BaseActivity
import photo.pdf.maker.R
import photo.pdf.maker.extensions.getConfig
import photo.pdf.maker.extensions.toast

class MetadataActivity : BaseActivity() {

    var mSavePrompt = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_metadata)

        init()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    fun init(){
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<Button>(R.id.doneButton_bg).setOnClickListener { saveMetadataValues() }

        // While visible, the blocker sits over the form and turns every tap into the upgrade
        // prompt, so the fields cannot be edited.
        findViewById<View>(R.id.click_blocker).setOnClickListener {
            val message: String = getString(R.string.upgrade_required)
            upgradeMessage(message)
        }
        findViewById<Button>(R.id.reset).setOnClickListener { resetValues() }
        findViewById<Button>(R.id.clear).setOnClickListener { clearValues() }

        // Fields are filled before the blocker decision, so stored values are visible even when
        // editing is blocked.
        loadValues()
        if (mFeaturesList.contains(BaseActivity.FEATURE_PDF_METADATA)) {
            val view = findViewById<View>(R.id.click_blocker)
            view.visibility = View.GONE
        } else {
            val view = findViewById<View>(R.id.click_blocker)
            view.visibility = View.VISIBLE
        }



    }

    /**
     * getConfig is called once per field; each line copies one stored string into its field.
     */
    fun loadValues(){
        findViewById<TextInputEditText>(R.id.pdf_title).setText(getConfig(this).pdfTitle)
        findViewById<TextInputEditText>(R.id.pdf_author).setText(getConfig(this).pdfAuthor)
        findViewById<TextInputEditText>(R.id.pdf_keywords).setText(getConfig(this).pdfKeywords)
        findViewById<TextInputEditText>(R.id.pdf_subject).setText(getConfig(this).pdfSubject)
    }

    /**
     * Shows what the config holds after removePdfMetadata, then writes the saved values back, so
     * the stored metadata is unchanged. For example, a stored title "Report" is replaced in the
     * field by the post-removal value, but config still reads "Report" afterwards. Saving is what
     * would persist the displayed values.
     */
    fun resetValues() {
        val title = getConfig(this).pdfTitle
        val author = getConfig(this).pdfAuthor
        val keywords = getConfig(this).pdfKeywords
        val subject = getConfig(this).pdfSubject
        getConfig(this).removePdfMetadata()
        loadValues()

        getConfig(this).pdfTitle = title
        getConfig(this).pdfAuthor = author
        getConfig(this).pdfKeywords = keywords
        getConfig(this).pdfSubject = subject
    }

    /**
     * Empties the fields only; the config keeps its values until saveMetadataValues runs.
     */
    fun clearValues() {
        findViewById<TextInputEditText>(R.id.pdf_title).setText("")
        findViewById<TextInputEditText>(R.id.pdf_author).setText("")
        findViewById<TextInputEditText>(R.id.pdf_keywords).setText("")
        findViewById<TextInputEditText>(R.id.pdf_subject).setText("")
    }

    /**
     * Fields are stored exactly as typed, with no trimming, so an empty field saves an empty
     * string.
     */
    fun saveMetadataValues() {
        getConfig(this).pdfTitle = findViewById<TextInputEditText>(R.id.pdf_title).text.toString()
        getConfig(this).pdfAuthor = findViewById<TextInputEditText>(R.id.pdf_author).text.toString()
        getConfig(this).pdfKeywords = findViewById<TextInputEditText>(R.id.pdf_keywords).text.toString()
        getConfig(this).pdfSubject = findViewById<TextInputEditText>(R.id.pdf_subject).text.toString()

        toast(this, R.string.settings_saved)
        finish()
    }

}
