// Stand-in for Android-SpinKit (not served here): every style draws one plain filled circle.
package com.github.ybq.android.spinkit;

import com.github.ybq.android.spinkit.sprite.Sprite;
import com.github.ybq.android.spinkit.style.WanderingCubes;

public final class SpriteFactory {

    private SpriteFactory() {
    }

    /** A plain circle for every style (WANDERING_CUBES gets its own class, drawn the same). */
    public static Sprite create(Style style) {
        if (style == Style.WANDERING_CUBES) {
            return new WanderingCubes();
        }
        return new Sprite();
    }
}
