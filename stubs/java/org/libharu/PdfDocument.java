// Stand-in for the org.libharu JNI binding of libHaru (native, not served here): a pure-Java
// writer on Apache PDFBox 2.0 (org.apache.pdfbox). behaviour: issue [pdf]
package org.libharu;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.apache.pdfbox.pdmodel.PDDocument;

/** A PDF being written: add pages, draw on them, save, close. */
public class PdfDocument {
    private final PDDocument document = new PDDocument();
    private final List<PdfPage> pages = new ArrayList<>();
    private boolean compress = true;

    private PdfDocument() {
    }

    public static PdfDocument createPdf() {
        return new PdfDocument();
    }

    /** 0 writes page contents uncompressed; any other mode compresses them. */
    public void setCompressionMode(int mode) {
        compress = mode != 0;
    }

    /** A new A4 portrait page at the end of the document. */
    public PdfPage addPage() {
        PdfPage page = new PdfPage(document, compress);
        pages.add(page);
        return page;
    }

    public void saveToFile(String path) throws IOException {
        for (PdfPage page : pages) {
            page.finish();
        }
        document.save(path);
    }

    public void close() {
        try {
            document.close();
        } catch (IOException ignored) {
            // Nothing is left to write.
        }
    }
}
