// Stand-in for the org.libharu JNI binding of libHaru (native, not served here): a pure-Java
// writer on Apache PDFBox 2.0 (org.apache.pdfbox). behaviour: issue [pdf]
package org.libharu;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;
import javax.imageio.ImageIO;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;
import org.apache.pdfbox.util.Matrix;

/**
 * One page. Coordinates are PDF points with the origin at the bottom-left. Text is Helvetica;
 * characters Helvetica cannot encode are written as '?'.
 */
public class PdfPage {
    private static final PDType1Font FONT = PDType1Font.HELVETICA;

    public enum Size {
        A4(PDRectangle.A4.getWidth(), PDRectangle.A4.getHeight());

        final float width;
        final float height;

        Size(float width, float height) {
            this.width = width;
            this.height = height;
        }
    }

    public enum Direction {
        PORTRAIT
    }

    public enum TextAlign {
        LEFT
    }

    private final PDDocument document;
    private final PDPage page;
    private final boolean compress;
    private PDPageContentStream contents;
    private float fontSize = 11f;
    private boolean inText;

    PdfPage(PDDocument document, boolean compress) {
        this.document = document;
        this.compress = compress;
        this.page = new PDPage(PDRectangle.A4);
        document.addPage(page);
    }

    /**
     * The direction argument is ignored, so every page is portrait; libHaru's HPDF_Page_SetSize
     * swaps width and height when the direction is landscape.
     */
    public void setSize(Size size, Direction direction) {
        page.setMediaBox(new PDRectangle(size.width, size.height));
    }

    public float getWidth() {
        return page.getMediaBox().getWidth();
    }

    public float getHeight() {
        return page.getMediaBox().getHeight();
    }

    public void drawJpegImage(byte[] data, float x, float y, float width, float height)
            throws IOException {
        PDImageXObject image = JPEGFactory.createFromByteArray(document, data);
        contents().drawImage(image, x, y, width, height);
    }

    public void drawPngImage(byte[] data, float x, float y, float width, float height)
            throws IOException {
        BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(data));
        if (decoded == null) {
            throw new IOException("Not a readable PNG image");
        }
        PDImageXObject image = LosslessFactory.createFromImage(document, decoded);
        contents().drawImage(image, x, y, width, height);
    }

    public void setFontSize(float size) throws IOException {
        fontSize = size;
        if (inText) {
            contents().setFont(FONT, fontSize);
        }
    }

    public void beginText() throws IOException {
        contents().beginText();
        contents().setFont(FONT, fontSize);
        inText = true;
    }

    public void endText() throws IOException {
        contents().endText();
        inText = false;
    }

    /** Width of the text in points at the current font size. */
    public float getTextWidth(String text) throws IOException {
        return FONT.getStringWidth(encodable(text)) / 1000f * fontSize;
    }

    /** Writes the text with its baseline at (x, y). */
    public void textOut(float x, float y, String text) throws IOException {
        contents().setTextMatrix(Matrix.getTranslateInstance(x, y));
        contents().showText(encodable(text));
    }

    /** Writes one line of text from the left edge, its top at the top of the box. */
    public void textRect(float left, float top, float right, float bottom, String text,
            TextAlign align) throws IOException {
        // The right, bottom and align arguments are ignored and the text is never wrapped or
        // clipped; libHaru's HPDF_Page_TextRect instead lays the text out inside the whole box,
        // wrapping it, and applies the requested alignment.
        float ascent = FONT.getFontDescriptor().getAscent() / 1000f * fontSize;
        textOut(left, top - ascent, text);
    }

    /** Makes the box a link to the URL (no visible border). */
    public void linkifyTextRect(float left, float top, float right, float bottom, String url)
            throws IOException {
        PDActionURI action = new PDActionURI();
        action.setURI(url);
        PDBorderStyleDictionary border = new PDBorderStyleDictionary();
        border.setWidth(0);
        PDAnnotationLink link = new PDAnnotationLink();
        link.setRectangle(new PDRectangle(Math.min(left, right), Math.min(top, bottom),
                Math.abs(right - left), Math.abs(top - bottom)));
        link.setBorderStyle(border);
        link.setAction(action);
        List<PDAnnotation> annotations = page.getAnnotations();
        annotations.add(link);
        page.setAnnotations(annotations);
    }

    /** Closes the content stream; called before the document is saved. */
    void finish() throws IOException {
        if (contents != null) {
            if (inText) {
                contents.endText();
                inText = false;
            }
            contents.close();
            contents = null;
        }
    }

    private PDPageContentStream contents() throws IOException {
        if (contents == null) {
            contents = new PDPageContentStream(document, page,
                    PDPageContentStream.AppendMode.APPEND, compress);
        }
        return contents;
    }

    private static String encodable(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            try {
                FONT.encode(String.valueOf(c));
                out.append(c);
            } catch (IllegalArgumentException | IOException e) {
                out.append('?');
            }
        }
        return out.toString();
    }
}
