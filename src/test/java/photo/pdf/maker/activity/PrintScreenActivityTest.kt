/*
 * Runs PrintScreenActivity under Robolectric and checks the PDF it writes. startPrint and create
 * from PdfTestKit produce the document, and the test learns its location from the "path" extra of
 * the PrintOutputActivity intent that gets started. PDFBox then reads the file back to check page
 * size, page numbers, image placement, the embedded image formats and the closing promo page. A
 * second test checks that an empty page list starts nothing and leaves no file behind.
 */
package photo.pdf.maker.activity

import android.graphics.Color
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import photo.pdf.maker.activity.PdfTestKit.app
import photo.pdf.maker.activity.PdfTestKit.create
import photo.pdf.maker.activity.PdfTestKit.imageBoxes
import photo.pdf.maker.activity.PdfTestKit.startPrint
import photo.pdf.maker.activity.PdfTestKit.twoPages
import photo.pdf.maker.extensions.getConfig
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PrintScreenActivityTest {
    /**
     * PDFTextStripper counts pages from 1 while getPage counts from 0, so callers pass i + 1 for
     * page i.
     */
    private fun text(doc: PDDocument, page: Int) =
        PDFTextStripper().apply { startPage = page; endPage = page }.getText(doc)

    @Test
    fun basicAccountGetsTwoA4PagesWithNumbersMarginAndPromoPage() {
        // A password stored by a BASIC account is not applied.
        getConfig(app).pdfPassword = "secret"
        val started = create(startPrint(twoPages()))!!
        assertEquals(PrintOutputActivity::class.java.name, started.component!!.className)
        PDDocument.load(File(started.getStringExtra("path")!!)).use { doc ->
            assertEquals(3, doc.numberOfPages)
            for (i in 0..1) {
                val page = doc.getPage(i)
                assertEquals(PDRectangle.A4.width, page.mediaBox.width, 0.1f)
                assertEquals(PDRectangle.A4.height, page.mediaBox.height, 0.1f)
                assertTrue(text(doc, i + 1).contains("${i + 1} / 2"))
            }
            // 1600x2000 fits the 485x731 print box (110 pt margin) at 485x606, centred.
            val (x, y, w, h) = imageBoxes(doc.getPage(0)).single()
            // The print box is A4 (about 595 x 842 pt) less 110 pt on each axis. The scale of 485
            // / 1600 gives a height of 606, which is under 731, so the width is the side that
            // limits.
            assertEquals(485f, w, 1f)
            assertEquals(606f, h, 1f)
            assertEquals((PDRectangle.A4.width - w) / 2, x, 1f)
            assertEquals((PDRectangle.A4.height - h) / 2, y, 1f)
            val images = (0..1).map { i ->
                val res = doc.getPage(i).resources
                res.xObjectNames.map { res.getXObject(it) as PDImageXObject }.single()
            }
            assertEquals("jpg", images[0].suffix)
            // "medium" embeds at most twice the print box.
            assertEquals(970, images[0].width)
            // The first page is stored as JPEG, which is lossy, so the colour is compared with
            // PdfTestKit.near rather than for equality.
            assertTrue(PdfTestKit.near(Color.RED, images[0].image.getRGB(500, 600)))
            assertEquals("png", images[1].suffix)
            assertTrue(PdfTestKit.near(Color.BLUE, images[1].image.getRGB(200, 150)))
            assertTrue(text(doc, 3).contains("PDF Created Using"))
            // The promo page, at index 2, holds exactly one annotation: the link to the store
            // listing.
            val link = doc.getPage(2).annotations.single() as PDAnnotationLink
            assertEquals("https://play.google.com/store/apps/details?id=photo.pdf.maker", (link.action as PDActionURI).uri)
        }
    }

    @Test
    fun emptyPageListMakesNoPdf() {
        val activity = startPrint(ArrayList())
        assertNull(create(activity, 40))
        // No PDF may be left in the "files" folder when there are no pages.
        assertEquals(0, activity.getExternalFilesDir("files")!!.list()!!.size)
    }
}
