/*
 * Shows a picture for the user to crop a document from, runs the crop and three image effects
 * through native code, and hands the chosen result back to the calling screen. A view flipper
 * switches between the crop view (child 0: the source image with a draggable polygon) and the
 * result view (child 1: the cropped scan with effect thumbnails). The source is decoded on a
 * worker thread and laid out on the UI thread. ScanAsyncTask then crops it, and returnResult
 * finally writes the result over the caller's file. Bitmaps sit in fields that worker threads and
 * the UI thread both read and replace, and each stage keeps a temp JPEG path so that a recreated
 * activity can restore its state. An optional second "extrafile" is rotated and cropped alongside
 * the main image through two temp copies.
 */
package com.scanlibrary;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.Toolbar;

import com.github.ybq.android.spinkit.Style;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.libharu.PdfDocument;
import org.libharu.PdfPage;

import photo.pdf.maker.BaseActivity;
import photo.pdf.maker.Utils;
import photo.pdf.maker.view.PolygonView;

public class ScanActivity extends BaseActivity {
    private ImageView sourceImageView;
    private FrameLayout sourceFrame;
    private PolygonView polygonView;
    private ImageView scannedImageView;
    private Button fullSelect;
    private Button scanButton;
    private Button nextButton;
    private Button doneButton;
    /**
     * Effect choices on the result view; they are cast to ImageView when their thumbnails are set,
     * so the layout must provide ImageViews for them.
     */
    private View bwButton, originalButton, MagicColorButton, grayModeButton;

    /**
     * Full-size source picture, capped by getScaledBitmap when first loaded; each rotation
     * replaces it and recycles the old one, and returnResult recycles it at the end.
     */
    private Bitmap original;
    /**
     * Temp JPEG of the rotated source, set only by a rotation on the crop view; when present,
     * loadSourceBitmap decodes it instead of the caller's file.
     */
    private String scannedFilePath;
    /**
     * Temp JPEG of the current effect result; when it is restored, loadUI opens straight on the
     * result view with this image.
     */
    private String transformedFilePath;
    /**
     * Temp JPEG of the cropped scan, reused on every rescan and rotation so that this role keeps a
     * single file.
     */
    private String internediateScanPath;
    /**
     * Cropped scan that every effect is computed from; the effect buttons put their output in
     * mTransformed and leave this field unchanged.
     */
    private Bitmap mIntermediateScanBitmap;
    /**
     * Current effect result, or null while no effect has been chosen; returnResult saves it in
     * preference to the plain scan.
     */
    private Bitmap mTransformed;
    ViewFlipper mFlipper;
    private String mSourcePath;
    /**
     * Comes from the "cleartemp" extra with a default of true; when it is set, returnResult
     * empties the temp directory after saving.
     */
    private boolean mClearTemp = true;
    /**
     * Temp copies of the intent's extrafile: the first holds rotations made on the crop view, the
     * second holds the cropped copy and rotations made on the result view. An empty string means
     * no copy exists yet.
     */
    private String mExtraRotateFile1 = "";
    private String mExtraRotateFile2 = "";

    static {
        // Loaded once per class, before any native method of this activity can be called; the
        // native declarations below are bound to these libraries.
        System.loadLibrary("opencv_java3");
        System.loadLibrary("Scanner");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Paths are restored here but bitmaps are not; loadUI decodes them from the temp files
        // once the source has loaded. A missing key gives null, which means that stage starts
        // fresh.
        super.onCreate(savedInstanceState);
        setContentView(photo.pdf.maker.R.layout.activity_new_scanner);
        if (savedInstanceState != null) {
            scannedFilePath = savedInstanceState.getString("scanned");
            transformedFilePath = savedInstanceState.getString("transformed");
            internediateScanPath = savedInstanceState.getString("finalscan");
        }
        init();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both rotate items behave the same on either view; the task checks the displayed child
        // itself.
        switch (item.getItemId()) {
            case photo.pdf.maker.R.id.menu_rotate_left:
                logEvent("ROTATE");
                new RotateLeftTask().execute();
                break;
            case photo.pdf.maker.R.id.menu_rotate_right:
                logEvent("ROTATE");
                new RotateRightTask().execute();
                break;
            case android.R.id.home:
                // Up on the crop view leaves the screen. On the result view it returns to cropping
                // and forgets the scan and effect, so a later save of instance state does not
                // reopen the result view.
                if (mFlipper.getDisplayedChild() == 0) {
                    finish();
                } else {
                    mFlipper.setDisplayedChild(0);
                    // Dropped, not recycled: the preview generator or an effect worker may still
                    // be reading them.
                    transformedFilePath = null;
                    mTransformed = null;
                    internediateScanPath = null;
                    mIntermediateScanBitmap = null;
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        // The rotate menu is added only when the inflated layout has a scan button.
        if (findViewById(R.id.scanButton) != null) {
            getMenuInflater().inflate(photo.pdf.maker.R.menu.menu_rotate, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The share item is taken off for this screen; removing an id that is not in the menu does
        // nothing.
        menu.removeItem(photo.pdf.maker.R.id.menu_share);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // Back follows the same rule as the Up button: it only leaves the screen from the crop
        // view.
        if (mFlipper.getDisplayedChild() == 0) {
            super.onBackPressed();
        } else {
            mFlipper.setDisplayedChild(0);
            // Dropped, not recycled: the preview generator or an effect worker may still be
            // reading them.
            transformedFilePath = null;
            mTransformed = null;
            internediateScanPath = null;
            mIntermediateScanBitmap = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only stages that have produced a file are saved; the bitmaps themselves are reloaded
        // from these paths in loadUI.
        if (!TextUtils.isEmpty(scannedFilePath)) {
            outState.putString("scanned", scannedFilePath);
        }
        if (!TextUtils.isEmpty(transformedFilePath)) {
            outState.putString("transformed", transformedFilePath);
        }
        if (!TextUtils.isEmpty(internediateScanPath)) {
            outState.putString("finalscan", internediateScanPath);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void init() {
        // The source path must be read before loadSourceBitmap starts, because getBitmap on the
        // loader thread reads mSourcePath.
        this.mSourcePath = getFile();
        mClearTemp = getIntent().getBooleanExtra("cleartemp", true);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Views are bound before the loader thread starts, because loadUI, posted from that
        // thread, uses them.
        initViews();
        loadSourceBitmap();
    }

    void loadUI() {
        // post moves the work onto the UI thread, since this is called from the loader thread;
        // setBitmap there also reads the frame's measured width and height.
        sourceFrame.post(new Runnable() {
            @Override
            public void run() {
                // A null source, from a file that could not be loaded, closes the screen.
                if (original != null) {
                    setBitmap(original);
                    Utils.Companion.log("scanned : " + scannedFilePath);
                    Utils.Companion.log("transformed : " + transformedFilePath);
                    Utils.Companion.log("finalscan : " + internediateScanPath);
                    if (!TextUtils.isEmpty(internediateScanPath)) {
                        // The scan is decoded before the view is chosen, so the second branch
                        // below and the preview generator can both use it.
                        mIntermediateScanBitmap = BitmapFactory.decodeFile(internediateScanPath);
                    }
                    if (!TextUtils.isEmpty(transformedFilePath)) {
                        // An effect result takes priority over the plain scan as the image shown,
                        // matching what returnResult would save.
                        mFlipper.setDisplayedChild(1);
                        mTransformed = BitmapFactory.decodeFile(transformedFilePath);
                        scannedImageView.setImageBitmap(mTransformed);
                    } else if (!TextUtils.isEmpty(internediateScanPath)) {
                        mFlipper.setDisplayedChild(1);
                        scannedImageView.setImageBitmap(mIntermediateScanBitmap);
                    }
                    // Thumbnails are requested even on the crop view; with no scan they stay
                    // empty.
                    new EffectsPreviewGenerator().execute();
                } else {
                    finish();
                }
            }
        });
    }

    void loadSourceBitmap() {
        Runnable imageLoader = new Runnable() {
            @Override
            public void run() {
                // A rotated temp copy, if one exists, replaces the caller's file so that rotations
                // survive recreation; only the first load goes through the size cap in getBitmap.
                if (TextUtils.isEmpty(scannedFilePath)) {
                    original = getBitmap();
                } else {
                    original = BitmapFactory.decodeFile(scannedFilePath);
                }
                loadUI();
            }
        };
        // Decoding runs on a plain thread to keep it off the UI thread.
        new Thread(imageLoader).start();

    }

    void initViews() {
        mFlipper = (ViewFlipper) findViewById(photo.pdf.maker.R.id.flipper);
        mFlipper.setDisplayedChild(0);
        sourceImageView = (ImageView) findViewById(R.id.sourceImageView);
        scanButton = (Button) findViewById(R.id.scanButton);
        scanButton.setOnClickListener(new ScanButtonClickListener());
        fullSelect = (Button) findViewById(photo.pdf.maker.R.id.fullSelect);
        fullSelect.setOnClickListener(new FullSelectClickListener());
        sourceFrame = (FrameLayout) findViewById(R.id.sourceFrame);
        polygonView = (PolygonView) findViewById(R.id.polygonView);
        scannedImageView = (ImageView) findViewById(R.id.scannedImage);
        originalButton = findViewById(R.id.original);
        originalButton.setOnClickListener(new OriginalButtonClickListener());
        MagicColorButton = findViewById(R.id.magicColor);
        MagicColorButton.setOnClickListener(new MagicColorButtonClickListener());
        grayModeButton = findViewById(R.id.grayMode);
        grayModeButton.setOnClickListener(new GrayButtonClickListener());
        bwButton = findViewById(R.id.BWMode);
        bwButton.setOnClickListener(new BWButtonClickListener());
        doneButton = (Button) findViewById(R.id.doneButton);
        doneButton.setOnClickListener(new DoneButtonClickListener());
        nextButton = (Button) findViewById(photo.pdf.maker.R.id.nextScanButton);
        nextButton.setOnClickListener(new NextButtonClickListener());
        // The Next button appears only when the caller passed a continue_scan value; any value
        // other than -1 counts.
        if (getIntent().getIntExtra("continue_scan", -1) != -1) {
            nextButton.setVisibility(View.VISIBLE);
        } else {
            nextButton.setVisibility(View.GONE);
        }
    }

    /**
     * Auto-detects a document outline on the shown bitmap, falling back to the full image border
     * when the detected shape is rejected.
     */
    private Map<Integer, PointF> getEdgePoints(Bitmap tempBitmap) {
        List<PointF> pointFS = getContourEdgePoints(tempBitmap);
        Map<Integer, PointF> orderedPoints = orderedValidEdgePoints(tempBitmap, pointFS);
        Utils.Companion.log("size : " + orderedPoints.size());
        return orderedPoints;
    }

    private List<PointF> getContourEdgePoints(Bitmap tempBitmap) {
        // The native detector returns eight floats: the four x values first, then the four y
        // values in the same corner order.
        float[] points = getPoints(tempBitmap);
        float x1 = points[0];
        float x2 = points[1];
        float x3 = points[2];
        float x4 = points[3];

        float y1 = points[4];
        float y2 = points[5];
        float y3 = points[6];
        float y4 = points[7];

        List<PointF> pointFS = new ArrayList<>();
        pointFS.add(new PointF(x1, y1));
        pointFS.add(new PointF(x2, y2));
        pointFS.add(new PointF(x3, y3));
        pointFS.add(new PointF(x4, y4));
        return pointFS;
    }

    private Map<Integer, PointF> orderedValidEdgePoints(Bitmap tempBitmap, List<PointF> pointFS) {
        // PolygonView assigns the corners to its keys 0 to 3; if it rejects the resulting shape,
        // the image border is used instead.
        Map<Integer, PointF> orderedPoints = polygonView.getOrderedPoints(pointFS);

        if (!polygonView.isValidShape(orderedPoints)) {
            orderedPoints = getOutlinePoints(tempBitmap);
        }
        return orderedPoints;
    }

    /**
     * Shows the source scaled to fit the frame and places the polygon over it. Corner coordinates
     * are in the scaled bitmap's pixels, which is why detection runs on the displayed bitmap
     * rather than on original. It returns false only for a null source.
     */
    private boolean setBitmap(Bitmap original) {
        if (original != null) {
            Bitmap scaledBitmap = scaledBitmap(original,
                    sourceFrame.getWidth(), sourceFrame.getHeight());
            sourceImageView.setImageBitmap(scaledBitmap);

            // The bitmap is read back from the view so that detection works on exactly the pixels
            // shown.
            Bitmap tempBitmap = ((BitmapDrawable) sourceImageView.getDrawable()).getBitmap();
            Map<Integer, PointF> pointFMap = getEdgePoints(tempBitmap);
            // A map lacking any of the four keys falls back to the full border, so the polygon
            // always receives four corners.
            if (pointFMap.size() < 4 || pointFMap.get(0) == null || pointFMap.get(1) == null || pointFMap.get(2) == null || pointFMap.get(3) == null) {
                pointFMap = getOutlinePoints(tempBitmap);
            }
            polygonView.setPoints(pointFMap);
            polygonView.setVisibility(View.VISIBLE);
            int padding = (int) getResources().getDimension(R.dimen.scanPadding);
            // The polygon view is sized to the displayed bitmap plus the padding on each side, and
            // is centered in the frame.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(tempBitmap.getWidth() + 2 * padding, tempBitmap.getHeight() + 2 * padding);
            layoutParams.gravity = Gravity.CENTER;
            polygonView.setLayoutParams(layoutParams);
            return true;
        } else {
            return false;
        }
    }

    private String getFile() {
        String file = getIntent().getStringExtra("file");
        Utils.Companion.log("file to scan  : " + file);
        return file;
    }

    /**
     * Loads the caller's file and caps its size with getScaledBitmap; a null load is passed on,
     * and loadUI then closes the screen.
     */
    private Bitmap getBitmap() {
        Bitmap bitmap = loadBitmap(mSourcePath);
        if (bitmap != null) {
            return getScaledBitmap(bitmap);
        } else {
            return bitmap;
        }
    }

    protected int getPreferenceContent() {
        return getIntent().getIntExtra("selectContent", 0);
    }

    /**
     * Native corner detection; getContourEdgePoints reads the layout of its result.
     */
    public native float[] getPoints(Bitmap srcBitmap);

    /**
     * Native crop of the four-corner region given in the bitmap's own pixels, with corners passed
     * in polygon key order 0 to 3.
     */
    public native Bitmap getScannedBitmap(Bitmap bitmap, float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4);

    /**
     * Native effect functions; the preview generator recycles their results after scaling them,
     * while the effect buttons keep them as mTransformed.
     */
    public native Bitmap getGrayBitmap(Bitmap bitmap);

    public native Bitmap getMagicColorBitmap(Bitmap bitmap);

    public native Bitmap getBWBitmap(Bitmap bitmap);

    @Override
    public void onTrimMemory(int level) {
        // Shows a warning dialog only for the background, moderate and complete levels; every
        // other level is ignored.
        if (level == TRIM_MEMORY_BACKGROUND
                || level == TRIM_MEMORY_MODERATE
                || level == TRIM_MEMORY_COMPLETE) {
            new AlertDialog.Builder(this).setTitle(R.string.low_memory).setMessage(R.string.low_memory_message).create().show();
        }
    }

    private class ScanButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The polygon corners are in displayed-bitmap pixels; ScanAsyncTask scales them to the
            // full source before cropping.
            Map<Integer, PointF> points = polygonView.getPoints();
            if (isScanPointsValid(points)) {
                new ScanAsyncTask(points).execute();
            } else {
                Toast.makeText(ScanActivity.this, "Invalid crop section selected!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Corners of the whole bitmap in the polygon's key order: 0 top-left, 1 top-right, 2
     * bottom-left, 3 bottom-right. For an 800 by 600 bitmap these are (0,0), (800,0), (0,600) and
     * (800,600).
     */
    private Map<Integer, PointF> getOutlinePoints(Bitmap tempBitmap) {
        Map<Integer, PointF> outlinePoints = new HashMap<>();
        outlinePoints.put(0, new PointF(0, 0));
        outlinePoints.put(1, new PointF(tempBitmap.getWidth(), 0));
        outlinePoints.put(2, new PointF(0, tempBitmap.getHeight()));
        outlinePoints.put(3, new PointF(tempBitmap.getWidth(), tempBitmap.getHeight()));
        return outlinePoints;
    }

    /**
     * Writes the bitmap as a full-quality JPEG. An empty path gets a new random name in the app's
     * temp directory, while a given path is overwritten, so each field keeps reusing one file.
     * Write errors are only printed, and the path is returned anyway.
     */
    private String saveTempBitmap(String path, Bitmap bitmap) {
        File tempDir = new File(getFilesDir(), "temp");
        if (!tempDir.exists()) {
            tempDir.mkdir();
        }
        File tempFile;
        if (TextUtils.isEmpty(path)) {
            tempFile = new File(tempDir, UUID.randomUUID().toString() + ".jpeg");
        } else {
            tempFile = new File(path);
        }
        try {
            FileOutputStream tempFileStream = new FileOutputStream(tempFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, tempFileStream);
            tempFileStream.close();
            Utils.Companion.log("saved temp bitmap : " + tempFile.getAbsolutePath());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return tempFile.getAbsolutePath();
    }


    private class FullSelectClickListener implements View.OnClickListener {


        @Override
        public void onClick(View v) {
            Drawable image = sourceImageView.getDrawable();

            // Sets the polygon to the whole shown image, so the crop keeps everything.
            if (image != null) {
                Bitmap tempBitmap = ((BitmapDrawable) image).getBitmap();
                if (tempBitmap != null) {
                    Map<Integer, PointF> pointFMap = getOutlinePoints(tempBitmap);
                    polygonView.setPoints(pointFMap);
                    polygonView.setVisibility(View.INVISIBLE);
                    polygonView.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(ScanActivity.this, getString(photo.pdf.maker.R.string.problem_scan), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(ScanActivity.this, getString(photo.pdf.maker.R.string.problem_scan), Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Crops original with the chosen corners off the UI thread, then switches to the result view.
     */
    private class ScanAsyncTask extends AsyncTask<Void, Void, Bitmap> {

        private Map<Integer, PointF> points;


        public ScanAsyncTask(Map<Integer, PointF> points) {
            this.points = points;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Utils.Companion.log("scanning main file...");
            // The crop is taken from the full-size source rather than the shown copy, so no detail
            // is lost to the display scaling.
            Bitmap bitmap = getScannedBitmap(original, points);
            Utils.Companion.log("scan height : " + bitmap.getHeight() + " width : " + bitmap.getWidth());
            bitmap = getScaledBitmap(bitmap);
            // Passing the old path overwrites the previous scan's file instead of adding a new
            // one.
            internediateScanPath = saveTempBitmap(internediateScanPath, bitmap);
            // The same corners crop the extra file; getScannedBitmap scales them by that bitmap's
            // own size, so the extra file gives up the same relative region even at another
            // resolution.
            String extrafile = getIntent().getStringExtra("extrafile");
            if (!TextUtils.isEmpty(extrafile)) {
                try {
                    // The copy rotated on the crop view is preferred over the untouched extra
                    // file. The crop goes to the second copy, so a rescan crops the uncropped one.
                    String path = TextUtils.isEmpty(mExtraRotateFile1) ? extrafile : mExtraRotateFile1;
                    Bitmap extraBitmap = loadBitmap(path);
                    Utils.Companion.log("scanning extra file...");
                    Bitmap scanned = getScannedBitmap(extraBitmap, points);
                    mExtraRotateFile2 = saveTempBitmap(mExtraRotateFile2, scanned);
                    Utils.Companion.log("saving extra file... " + extrafile);
                } catch (Exception e) {
                    // A failure on the extra file is only logged, so the main scan still goes
                    // through.
                    Utils.Companion.log("saving extra file exceptin... " + e.getMessage());
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // The scan is stored before the preview generator starts, because the generator reads
            // this field in the background.
            mIntermediateScanBitmap = bitmap;
            new EffectsPreviewGenerator().execute();
            mFlipper.setDisplayedChild(1);
            scannedImageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Requires exactly four corners and a shape that PolygonView accepts.
     */
    private boolean isScanPointsValid(Map<Integer, PointF> points) {
        return points.size() == 4 && polygonView.isValidShape(points);
    }

    // Limits the scan to three times the size of an A4 portrait page.
    private Bitmap getScaledBitmap(Bitmap bitmap) {
        int scanwidth = bitmap.getWidth();
        int scanheight = bitmap.getHeight();
        PdfDocument document = PdfDocument.createPdf();
        document.setCompressionMode(15);
        PdfPage pdfPage = document.addPage();
        pdfPage.setSize(PdfPage.Size.A4, PdfPage.Direction.PORTRAIT);

        // The page size is read from a blank libharu page. A4 portrait is about 595 by 842 PDF
        // points, and the int casts truncate this, giving a cap of roughly 1785 by 2523 pixels.
        int maxwidth = ((int) pdfPage.getWidth()) * 3;
        int maxheight = ((int) pdfPage.getHeight()) * 3;
        Bitmap toRet = null;

        Utils.Companion.log("maxwidth : " + maxwidth + " maxHeight : " + maxheight);
        Utils.Companion.log("Scan width : " + scanwidth + " height : " + scanheight);

        // Either side over its limit triggers a fit that keeps the aspect ratio; a 4000 by 3000
        // scan, for example, becomes 1785 by about 1339.
        if (scanwidth > maxwidth || scanheight > maxheight) {
            toRet = scaledBitmap(bitmap, maxwidth, maxheight);
            Utils.Companion.log("Downsizing the scan...");
        } else {
            Utils.Companion.log("Not downsizing the scan...");

        }
        // When a smaller copy was made, the input is recycled, so callers must use only the
        // returned bitmap.
        if (toRet != null) {
            bitmap.recycle();
            return toRet;
        } else return bitmap;

    }

    /**
     * Fits the bitmap inside width by height while keeping its aspect ratio; createBitmap keeps
     * the scale and drops the centering offset. Fitting 4000 by 3000 into 1080 by 1500 uses the
     * smaller scale, 0.27, and gives 1080 by 810.
     */
    private Bitmap scaledBitmap(Bitmap bitmap, int width, int height) {
        Matrix m = new Matrix();
        m.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(0, 0, width, height), Matrix.ScaleToFit.CENTER);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
    }

    /**
     * Maps polygon corners from the image view's size to the given bitmap's pixels using separate
     * x and y ratios. With a 3000-pixel-wide bitmap in a 1000-pixel-wide view, xRatio is 3, and a
     * corner at x 200 becomes 600.
     */
    private Bitmap getScannedBitmap(Bitmap original, Map<Integer, PointF> points) {
        int width = original.getWidth();
        int height = original.getHeight();
        float xRatio = (float) original.getWidth() / sourceImageView.getWidth();
        float yRatio = (float) original.getHeight() / sourceImageView.getHeight();

        float x1 = (points.get(0).x) * xRatio;
        float x2 = (points.get(1).x) * xRatio;
        float x3 = (points.get(2).x) * xRatio;
        float x4 = (points.get(3).x) * xRatio;
        float y1 = (points.get(0).y) * yRatio;
        float y2 = (points.get(1).y) * yRatio;
        float y3 = (points.get(2).y) * yRatio;
        float y4 = (points.get(3).y) * yRatio;
        Log.d("", "POints(" + x1 + "," + y1 + ")(" + x2 + "," + y2 + ")(" + x3 + "," + y3 + ")(" + x4 + "," + y4 + ")");
        return getScannedBitmap(original, x1, y1, x2, y2, x3, y3, x4, y4);
    }

    private class DoneButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The save runs off the UI thread; Done passes -1, the same value used when the intent
            // has no continue_scan extra.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    returnResult(-1);
                }
            });
        }
    }

    private class NextButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    logEvent("NEXT_SCAN");
                    // Next passes back the continue_scan value this screen was started with.
                    returnResult(getIntent().getIntExtra("continue_scan", -1));
                }
            });
        }
    }

    /**
     * Writes the effect result, or the plain scan if there is none, over the caller's file as a
     * full-quality JPEG, and returns that path with continue_scan. It then recycles the bitmaps
     * and may clear the temp directory, so it must be the last use of them; finish is posted to
     * the UI thread because this runs on a worker.
     */
    void returnResult(int continue_scan) {
        try {
            Intent data = new Intent();
            Bitmap bitmap = mTransformed;
            if (bitmap == null) {
                bitmap = mIntermediateScanBitmap;
            }


            File file = new File(mSourcePath);
            try {
                FileOutputStream outputStream = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                outputStream.close();
                data = new Intent();
                data.putExtra("file", mSourcePath);
                data.putExtra("continue_scan", continue_scan);
                String extraPath = getIntent().getStringExtra("extrafile");
                if (!TextUtils.isEmpty(extraPath)) {
                    // The extra file receives the copy for the view the user is on, chosen in the
                    // same order rotateExtraImage reads them: only the first copy on the crop
                    // view, and on the result view the second copy, else the first. With no copy,
                    // the caller's extra file stays as it was.
                    if (mFlipper.getDisplayedChild() == 0) {
                        if (!TextUtils.isEmpty(mExtraRotateFile1)) {
                            Utils.Companion.moveFile(new File(mExtraRotateFile1), new File(extraPath));
                        }
                    } else {
                        if (!TextUtils.isEmpty(mExtraRotateFile2)) {
                            Utils.Companion.moveFile(new File(mExtraRotateFile2), new File(extraPath));
                        } else if (!TextUtils.isEmpty(mExtraRotateFile1)) {
                            Utils.Companion.moveFile(new File(mExtraRotateFile1), new File(extraPath));
                        }
                    }
                }
                // The result is set only after the main file was written without an exception.
                setResult(RESULT_OK, data);


            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            mIntermediateScanBitmap.recycle();
            original.recycle();
            if (mTransformed != null && !mTransformed.isRecycled()) {
                mTransformed.recycle();
            }
            System.gc();
            // Temp files are deleted only after the extra copy has been moved out above, which is
            // why the move comes first.
            if (mClearTemp) {
                File tempDir = new File(getFilesDir(), "temp");
                File[] temps = tempDir.listFiles();
                if (temps != null) {
                    for (File tempFile : temps) {
                        tempFile.delete();
                    }
                }
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds 100 by 100 effect thumbnails from the scan off the UI thread; this size ignores the
     * scan's aspect ratio.
     */
    class EffectsPreviewGenerator extends AsyncTask<Void, Void, Void> {
        Bitmap ori, gray, magic, bw;

        @Override
        protected Void doInBackground(Void... voids) {
            // The field is read once, so a swap during the work does not mix two different scans.
            Bitmap orig = mIntermediateScanBitmap;
            // With no scan, or a recycled one, all four thumbnails stay null and onPostExecute
            // clears the buttons.
            if (orig != null && !orig.isRecycled()) {
                ori = Bitmap.createScaledBitmap(orig, 100, 100, false);
                Bitmap b = getGrayBitmap(orig);
                gray = Bitmap.createScaledBitmap(b, 100, 100, false);
                // Each full-size effect result is recycled as soon as its thumbnail exists, so
                // only one is held in memory at a time.
                b.recycle();
                b = getMagicColorBitmap(orig);
                magic = Bitmap.createScaledBitmap(b, 100, 100, false);
                b.recycle();
                b = getBWBitmap(orig);
                bw = Bitmap.createScaledBitmap(b, 100, 100, false);
                b.recycle();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            ((ImageView) grayModeButton).setImageBitmap(gray);
            ((ImageView) MagicColorButton).setImageBitmap(magic);
            ((ImageView) bwButton).setImageBitmap(bw);
            ((ImageView) originalButton).setImageBitmap(ori);
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Rotates a quarter turn counter-clockwise on whichever view is shown: the source on the crop
     * view, or the scan and its effect on the result view. Each is saved to its temp file so that
     * a restore shows the rotated version.
     */
    class RotateLeftTask extends AsyncTask<Void, Void, Bitmap> {

        @Override
        protected void onPreExecute() {
            showProgress(null, getString(photo.pdf.maker.R.string.rotating), false);
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            Matrix matrix = new Matrix();
            matrix.postRotate(-90);
            Bitmap rotated = null;
            // On the crop view only the source turns; onPostExecute then calls setBitmap, which
            // re-detects the corners on the rotated image.
            if (mFlipper.getDisplayedChild() == 0) {
                if (original != null) {
                    rotated = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
                    original.recycle();
                    original = rotated;
                    scannedFilePath = saveTempBitmap(scannedFilePath, original);
                }
            } else {
                rotated = Bitmap.createBitmap(mIntermediateScanBitmap, 0, 0, mIntermediateScanBitmap.getWidth(), mIntermediateScanBitmap.getHeight(), matrix, true);
                mIntermediateScanBitmap.recycle();
                mIntermediateScanBitmap = rotated;
                internediateScanPath = saveTempBitmap(internediateScanPath, mIntermediateScanBitmap);
                // With no effect chosen, the rotated scan is decoded back as the effect, so
                // returnResult saves the rotated image.
                if (mTransformed != null && !mTransformed.isRecycled()) {
                    rotated = Bitmap.createBitmap(mTransformed, 0, 0, mTransformed.getWidth(), mTransformed.getHeight(), matrix, true);
                    mTransformed.recycle();
                    mTransformed = rotated;
                    transformedFilePath = saveTempBitmap(transformedFilePath, mTransformed);
                } else {
                    mTransformed = BitmapFactory.decodeFile(internediateScanPath);
                    transformedFilePath = saveTempBitmap(transformedFilePath, mTransformed);
                }
            }
            // The extra file turns with the main image so the two keep the same orientation.
            rotateExtraImage(false);
            // Null only when the crop view had no source, which shows the problem toast.
            return rotated;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                if (mFlipper.getDisplayedChild() == 0) {
                    if (original != null) {
                        setBitmap(original);
                    }
                } else {
                    scannedImageView.setImageBitmap(bitmap);
                }
                // Thumbnails are rebuilt because the scan they were made from has turned.
                new EffectsPreviewGenerator().execute();
            } else {
                Toast.makeText(ScanActivity.this, getString(photo.pdf.maker.R.string.problem_scan), Toast.LENGTH_SHORT).show();
            }
            dismissCustomProgress();
            super.onPostExecute(bitmap);
        }
    }

    /**
     * Takes the same steps as RotateLeftTask with a clockwise quarter turn; here the progress
     * dialog is dismissed before the views update.
     */
    class RotateRightTask extends AsyncTask<Void, Void, Bitmap> {

        @Override
        protected void onPreExecute() {
            showProgress(Style.WANDERING_CUBES, getString(photo.pdf.maker.R.string.rotating), false);
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            Bitmap rotated = null;
            if (mFlipper.getDisplayedChild() == 0) {
                if (original != null) {
                    rotated = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
                    original.recycle();
                    original = rotated;
                    scannedFilePath = saveTempBitmap(scannedFilePath, original);
                }

            } else {
                rotated = Bitmap.createBitmap(mIntermediateScanBitmap, 0, 0, mIntermediateScanBitmap.getWidth(), mIntermediateScanBitmap.getHeight(), matrix, true);
                mIntermediateScanBitmap.recycle();
                mIntermediateScanBitmap = rotated;
                internediateScanPath = saveTempBitmap(internediateScanPath, mIntermediateScanBitmap);
                if (mTransformed != null && !mTransformed.isRecycled()) {
                    rotated = Bitmap.createBitmap(mTransformed, 0, 0, mTransformed.getWidth(), mTransformed.getHeight(), matrix, true);
                    mTransformed.recycle();
                    mTransformed = rotated;
                    transformedFilePath = saveTempBitmap(transformedFilePath, mTransformed);
                } else {
                    mTransformed = BitmapFactory.decodeFile(internediateScanPath);
                    transformedFilePath = saveTempBitmap(transformedFilePath, mTransformed);
                }
            }
            rotateExtraImage(true);
            return rotated;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            dismissCustomProgress();
            if (bitmap != null) {
                if (mFlipper.getDisplayedChild() == 0) {
                    if (original != null) {
                        setBitmap(original);
                    }

                } else {
                    scannedImageView.setImageBitmap(bitmap);
                }
                new EffectsPreviewGenerator().execute();
            } else {
                Toast.makeText(ScanActivity.this, getString(photo.pdf.maker.R.string.problem_scan), Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(bitmap);
        }
    }

    /**
     * Picks the same extra file that returnResult would move and writes a 90-degree rotation of it
     * to the view's temp copy (the first on the crop view, the second on the result view). If no
     * copy exists yet, it is made from the intent's extrafile, which stays untouched.
     */
    void rotateExtraImage(boolean right) {
        // Without an extrafile in the intent, the path is emptied and nothing is rotated.
        String path = getIntent().getStringExtra("extrafile");
        if (!TextUtils.isEmpty(path)) {
            if (mFlipper.getDisplayedChild() == 0) {
                if (!TextUtils.isEmpty(mExtraRotateFile1)) {
                    path = mExtraRotateFile1;
                }
            } else {
                if (!TextUtils.isEmpty(mExtraRotateFile2)) {
                    path = mExtraRotateFile2;
                } else if (!TextUtils.isEmpty(mExtraRotateFile1)) {
                    path = mExtraRotateFile1;
                }
            }
        } else {
            path = "";
        }

        if (!TextUtils.isEmpty(path)) {
            Matrix matrix = new Matrix();
            if (right) {
                matrix.postRotate(90);
            } else {
                matrix.postRotate(-90);
            }

            // A file that fails to load is skipped without any message.
            Bitmap orig = loadBitmap(path);
            if (orig != null) {
                Bitmap rotated = Bitmap.createBitmap(orig, 0, 0, orig.getWidth(), orig.getHeight(), matrix, true);
                orig.recycle();
                // Written to this view's temp copy, never over the caller's file before Done.
                if (mFlipper.getDisplayedChild() == 0) {
                    mExtraRotateFile1 = saveTempBitmap(mExtraRotateFile1, rotated);
                } else {
                    mExtraRotateFile2 = saveTempBitmap(mExtraRotateFile2, rotated);
                }
            }
        }
    }

    /**
     * Picks the unfiltered scan as the result; saving it as the effect lets a restore and
     * returnResult treat it like any other effect.
     */
    private class OriginalButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            try {
                // The old effect is not recycled: an effect worker may still be saving it.
                // A copy, not the same object, so recycling mTransformed later does not recycle
                // the scan it came from.
                mTransformed = mIntermediateScanBitmap.copy(mIntermediateScanBitmap.getConfig(), mIntermediateScanBitmap.isMutable());
                transformedFilePath = saveTempBitmap(transformedFilePath, mTransformed);
                scannedImageView.setImageBitmap(mIntermediateScanBitmap);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Applies the native gray filter to the unmodified scan on a worker thread, saves the result
     * as the effect, then shows it on the UI thread.
     */
    private class GrayButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View view) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mTransformed == null) {
                            mTransformed = getGrayBitmap(mIntermediateScanBitmap);
                        } else {
                            // The old bitmap is not recycled: the image view still shows it until
                            // the UI thread swaps in the new one.
                            mTransformed = getGrayBitmap(mIntermediateScanBitmap);
                        }

                        transformedFilePath = saveTempBitmap(transformedFilePath, mTransformed);
                    } catch (OutOfMemoryError e) {
                        // On running out of memory, a copy of the plain scan stands in as the
                        // result, and onClick then runs again to retry the filter.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A copy, so recycling mTransformed later leaves the scan intact.
                                mTransformed = mIntermediateScanBitmap.copy(mIntermediateScanBitmap.getConfig(), mIntermediateScanBitmap.isMutable());
                                transformedFilePath = saveTempBitmap(transformedFilePath, mTransformed);
                                scannedImageView.setImageBitmap(mIntermediateScanBitmap);
                                e.printStackTrace();
                                onClick(view);
                            }
                        });
                    }
                    // Posted after the try, so it also runs after a failure, showing whatever
                    // mTransformed holds by the time it runs.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            scannedImageView.setImageBitmap(mTransformed);
                        }
                    });
                }
            });

        }
    }

    /**
     * Same flow as the gray button, using the native magic color filter.
     */
    private class MagicColorButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View view) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Same pattern as the gray effect: always derived from the unmodified
                        // scan, with the old result left to the view until it is swapped.
                        if (mTransformed == null) {
                            mTransformed = getMagicColorBitmap(mIntermediateScanBitmap);
                        } else {
                            mTransformed = getMagicColorBitmap(mIntermediateScanBitmap);
                        }
                        transformedFilePath = saveTempBitmap(transformedFilePath, mTransformed);
                    } catch (OutOfMemoryError e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A copy, so recycling mTransformed later leaves the scan intact.
                                mTransformed = mIntermediateScanBitmap.copy(mIntermediateScanBitmap.getConfig(), mIntermediateScanBitmap.isMutable());
                                transformedFilePath = saveTempBitmap(transformedFilePath, mTransformed);
                                scannedImageView.setImageBitmap(mIntermediateScanBitmap);
                                e.printStackTrace();
                                onClick(view);
                            }
                        });
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            scannedImageView.setImageBitmap(mTransformed);
                        }
                    });
                }
            });

        }
    }

    /**
     * Same flow as the gray button, using the native black and white filter.
     */
    private class BWButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View view) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Same pattern as the gray effect: always derived from the unmodified
                        // scan, with the old result left to the view until it is swapped.
                        if (mTransformed == null) {
                            mTransformed = getBWBitmap(mIntermediateScanBitmap);
                        } else {
                            mTransformed = getBWBitmap(mIntermediateScanBitmap);
                        }
                        transformedFilePath = saveTempBitmap(transformedFilePath, mTransformed);
                    } catch (OutOfMemoryError e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A copy, so recycling mTransformed later leaves the scan intact.
                                mTransformed = mIntermediateScanBitmap.copy(mIntermediateScanBitmap.getConfig(), mIntermediateScanBitmap.isMutable());
                                transformedFilePath = saveTempBitmap(transformedFilePath, mTransformed);
                                scannedImageView.setImageBitmap(mIntermediateScanBitmap);
                                e.printStackTrace();
                                onClick(view);
                            }
                        });

                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            scannedImageView.setImageBitmap(mTransformed);
                        }
                    });
                }
            });

        }
    }
}
