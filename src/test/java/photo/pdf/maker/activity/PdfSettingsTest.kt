/*
 * Checks that choices made on the settings, metadata and password screens are applied to the next
 * PDF built, and that the metadata form is blocked for an account without a subscription. The
 * first test makes the account pro, changes settings and fills both forms. It then builds a PDF
 * from one large red page through PdfTestKit's startPrint and create, and opens it with PDFBox to
 * inspect encryption, document information, image placement, text and the embedded image size.
 */
package photo.pdf.maker.activity

import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import photo.pdf.maker.R
import photo.pdf.maker.SettingsActivity
import photo.pdf.maker.activity.PdfTestKit.create
import photo.pdf.maker.activity.PdfTestKit.imageBoxes
import photo.pdf.maker.activity.PdfTestKit.page
import photo.pdf.maker.activity.PdfTestKit.startPrint
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PdfSettingsTest {
    @Test
    fun settingsMetadataAndPasswordShowInTheNextPdf() {
        // The account is made pro first; the second test shows that the metadata form stays
        // covered by click_blocker otherwise.
        PdfTestKit.makePro()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val prefs = settings.supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat
        // performClick toggles each switch, and the checks below expect no margin and no page
        // numbers, so both switches are turned off here.
        prefs.findPreference<SwitchPreferenceCompat>("page_margin")!!.performClick()
        prefs.findPreference<SwitchPreferenceCompat>("page_numbers")!!.performClick()
        val quality = prefs.findPreference<ListPreference>("image_quality")!!
        quality.value = "low"
        assertEquals(settings.getString(R.string.quality_low), quality.summary)

        val metadata = Robolectric.buildActivity(MetadataActivity::class.java).setup().get()
        assertEquals(View.GONE, metadata.findViewById<View>(R.id.click_blocker).visibility)
        val values = mapOf(R.id.pdf_title to "Receipts", R.id.pdf_author to "Ann", R.id.pdf_subject to "Tax", R.id.pdf_keywords to "2026")
        values.forEach { (id, text) -> metadata.findViewById<EditText>(id).setText(text) }
        // Pressing done saves the four fields that the PDF's document information is later
        // compared with.
        metadata.findViewById<View>(R.id.doneButton_bg).performClick()

        val password = Robolectric.buildActivity(PdfPasswordActivity::class.java).setup().get()
        password.findViewById<CheckBox>(R.id.enable_password).isChecked = true
        password.findViewById<EditText>(R.id.password_1).setText("secret")
        password.findViewById<EditText>(R.id.repeat_password).setText("secret")
        password.findViewById<View>(R.id.doneButton).performClick()

        // create returns the intent of the screen started after building, and its "path" extra
        // names the PDF; `!!` fails the test if nothing started within the bound.
        val file = File(create(startPrint(arrayListOf(page("a.jpg", 1600, 2000, Color.RED, Bitmap.CompressFormat.JPEG))))!!.getStringExtra("path")!!)
        // Opening without the password must fail, which shows the file is encrypted.
        assertThrows(InvalidPasswordException::class.java) { PDDocument.load(file).close() }
        PDDocument.load(file, "secret").use { doc ->
            val info = doc.documentInformation
            // The map's insertion order matches title, author, subject and keywords.
            assertEquals(values.values.toList(), listOf(info.title, info.author, info.subject, info.keywords))
            // No margin: the image fills the page width; no page number; "low" embeds at page size.
            val (_, _, w, _) = imageBoxes(doc.getPage(0)).single()
            assertEquals(doc.getPage(0).mediaBox.width, w, 1f)
            // No text at all on the page means no page number was printed.
            assertTrue(PDFTextStripper().getText(doc).isBlank())
            val res = doc.getPage(0).resources
            // The embedded image is at most 595 pixels wide, far below the 1600-pixel source, so
            // the "low" setting downscaled it.
            assertTrue((res.getXObject(res.xObjectNames.single()) as PDImageXObject).width <= 595)
        }
    }

    @Test
    fun metadataFormIsBlockedForBasicAccount() {
        val metadata = Robolectric.buildActivity(MetadataActivity::class.java).setup().get()
        // Without a subscription the blocker view covers the form.
        assertEquals(View.VISIBLE, metadata.findViewById<View>(R.id.click_blocker).visibility)
    }
}
