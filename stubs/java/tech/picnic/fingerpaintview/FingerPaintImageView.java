// Stand-in for FingerPaintView (tech.picnic.fingerpaintview, JitPack only, not served here):
// for now a plain ImageView that records no strokes. behaviour: issue [pages]
package tech.picnic.fingerpaintview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;

/** Shows its image (setImageURI, getDrawable are ImageView's own). Painting comes later. */
public class FingerPaintImageView extends ImageView {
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

    /** Removes the last stroke; there are none yet. */
    public void undo() {
    }
}
