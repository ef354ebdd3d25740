// Stand-in for ScanActivity's native libraries (opencv_java3 and Scanner), the host's part: a
// Robolectric shadow that gives its native methods a body, doing the work in Java on the bitmap's
// pixels. Listed under shadows= in robolectric.properties; com.scanlibrary is instrumented there.
package photo.pdf.maker.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.scanlibrary.ScanActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(ScanActivity.class)
public class ShadowScanActivity extends ShadowActivity {

    /** The page's corners, x1..x4 then y1..y4, in the order top-left, top-right, bottom-left,
     * bottom-right: the extreme points of the pixels lighter than the Otsu threshold. With no
     * light pixel, the whole image. */
    @Implementation
    protected float[] getPoints(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] lum = luminance(bitmap);
        int t = otsu(lum);
        int tl = -1, tr = -1, bl = -1, br = -1;
        for (int i = 0; i < lum.length; i++) {
            if (lum[i] <= t) continue;
            int x = i % w, y = i / w;
            if (tl < 0 || x + y < tl % w + tl / w) tl = i;
            if (br < 0 || x + y > br % w + br / w) br = i;
            if (tr < 0 || x - y > tr % w - tr / w) tr = i;
            if (bl < 0 || x - y < bl % w - bl / w) bl = i;
        }
        if (tl < 0) return new float[]{0, w, 0, w, 0, 0, h, h};
        return new float[]{tl % w, tr % w + 1, bl % w, br % w + 1, tl / w, tr / w, bl / w + 1, br / w + 1};
    }

    /** Maps the quadrilateral (top-left, top-right, bottom-left, bottom-right) onto a rectangle as
     * wide as its longer horizontal side and as high as its longer vertical side. */
    @Implementation
    protected Bitmap getScannedBitmap(Bitmap bitmap, float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
        int w = Math.max(1, (int) Math.round(Math.max(Math.hypot(x2 - x1, y2 - y1), Math.hypot(x4 - x3, y4 - y3))));
        int h = Math.max(1, (int) Math.round(Math.max(Math.hypot(x3 - x1, y3 - y1), Math.hypot(x4 - x2, y4 - y2))));
        Matrix m = new Matrix();
        m.setPolyToPoly(new float[]{x1, y1, x2, y2, x3, y3, x4, y4}, 0, new float[]{0, 0, w, 0, 0, h, w, h}, 0, 4);
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        new Canvas(out).drawBitmap(bitmap, m, new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    @Implementation
    protected Bitmap getGrayBitmap(Bitmap bitmap) {
        int[] lum = luminance(bitmap);
        for (int i = 0; i < lum.length; i++) lum[i] = gray(lum[i]);
        return make(bitmap, lum);
    }

    /** Stretches the colours so that the 1st to 99th percentile of brightness spans 0..255. */
    @Implementation
    protected Bitmap getMagicColorBitmap(Bitmap bitmap) {
        int[] lum = luminance(bitmap);
        int[] hist = histogram(lum);
        int lo = 0, hi = 255;
        for (int n = 0; n + hist[lo] <= lum.length / 100 && lo < 255; n += hist[lo++]) ;
        for (int n = 0; n + hist[hi] <= lum.length / 100 && hi > 0; n += hist[hi--]) ;
        int[] px = pixels(bitmap);
        int range = Math.max(1, hi - lo);
        for (int i = 0; i < px.length; i++) {
            int c = 0xFF000000;
            for (int shift = 0; shift < 24; shift += 8) {
                int v = ((px[i] >> shift & 0xFF) - lo) * 255 / range;
                c |= Math.max(0, Math.min(255, v)) << shift;
            }
            px[i] = c;
        }
        return make(bitmap, px);
    }

    /** Black and white at the Otsu threshold of the brightness. */
    @Implementation
    protected Bitmap getBWBitmap(Bitmap bitmap) {
        int[] lum = luminance(bitmap);
        int t = otsu(lum);
        for (int i = 0; i < lum.length; i++) lum[i] = gray(lum[i] > t ? 255 : 0);
        return make(bitmap, lum);
    }

    private static int[] pixels(Bitmap b) {
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return px;
    }

    private static int[] luminance(Bitmap b) {
        int[] px = pixels(b);
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            px[i] = (299 * (c >> 16 & 0xFF) + 587 * (c >> 8 & 0xFF) + 114 * (c & 0xFF)) / 1000;
        }
        return px;
    }

    private static int[] histogram(int[] lum) {
        int[] hist = new int[256];
        for (int l : lum) hist[l]++;
        return hist;
    }

    /** The level that best splits the brightness histogram into two classes (Otsu). */
    private static int otsu(int[] lum) {
        int[] hist = histogram(lum);
        long sum = 0, sumB = 0;
        for (int i = 0; i < 256; i++) sum += (long) i * hist[i];
        int wB = 0, t = 0;
        double best = -1;
        for (int i = 0; i < 256; i++) {
            wB += hist[i];
            int wF = lum.length - wB;
            if (wB == 0) continue;
            if (wF == 0) break;
            sumB += (long) i * hist[i];
            double d = (double) sumB / wB - (double) (sum - sumB) / wF;
            double between = (double) wB * wF * d * d;
            if (between > best) {
                best = between;
                t = i;
            }
        }
        return t;
    }

    private static int gray(int l) {
        return 0xFF000000 | l << 16 | l << 8 | l;
    }

    private static Bitmap make(Bitmap like, int[] px) {
        Bitmap out = Bitmap.createBitmap(like.getWidth(), like.getHeight(), Bitmap.Config.ARGB_8888);
        out.setPixels(px, 0, like.getWidth(), 0, 0, like.getWidth(), like.getHeight());
        return out;
    }
}
