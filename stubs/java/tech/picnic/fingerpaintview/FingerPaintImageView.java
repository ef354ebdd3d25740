// Stand-in for FingerPaintView (tech.picnic.fingerpaintview, JitPack only, not served here):
// an ImageView that records finger strokes over its image.
package tech.picnic.fingerpaintview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import java.util.ArrayList;
import java.util.List;

/** Strokes are kept in view coordinates; getDrawable returns the image with them drawn in. */
public class FingerPaintImageView extends ImageView {
    private final List<Path> paths = new ArrayList<>();
    private final List<Paint> paints = new ArrayList<>();
    private int strokeColor = Color.BLACK;

    public FingerPaintImageView(Context context) {
        super(context);
    }

    public FingerPaintImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FingerPaintImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** The colour of strokes drawn from now on. */
    public void setStrokeColor(int color) {
        this.strokeColor = color;
    }

    /** Removes the last stroke. */
    public void undo() {
        if (!paths.isEmpty()) {
            paths.remove(paths.size() - 1);
            paints.remove(paints.size() - 1);
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(8 * getResources().getDisplayMetrics().density);
            paint.setColor(strokeColor);
            Path path = new Path();
            path.moveTo(event.getX(), event.getY());
            paths.add(path);
            paints.add(paint);
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !paths.isEmpty()) {
            paths.get(paths.size() - 1).lineTo(event.getX(), event.getY());
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < paths.size(); i++) {
            canvas.drawPath(paths.get(i), paints.get(i));
        }
    }

    /** The image as set, or, once something is drawn, a copy at the image's size with the strokes. */
    @Override
    public Drawable getDrawable() {
        Drawable image = super.getDrawable();
        if (paths.isEmpty() || !(image instanceof BitmapDrawable)) {
            return image;
        }
        Bitmap source = ((BitmapDrawable) image).getBitmap();
        Bitmap out = source.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(out);
        canvas.scale(out.getWidth() / (float) image.getIntrinsicWidth(), out.getHeight() / (float) image.getIntrinsicHeight());
        Matrix toImage = new Matrix();
        getImageMatrix().invert(toImage);
        canvas.concat(toImage);
        canvas.translate(-getPaddingLeft(), -getPaddingTop());
        for (int i = 0; i < paths.size(); i++) {
            canvas.drawPath(paths.get(i), paints.get(i));
        }
        return new BitmapDrawable(getResources(), out);
    }
}
