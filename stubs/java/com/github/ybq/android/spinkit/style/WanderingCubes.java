// Stand-in for Android-SpinKit (not served here): every style draws one plain filled circle.
package com.github.ybq.android.spinkit.style;

import com.github.ybq.android.spinkit.sprite.Sprite;

/** The WANDERING_CUBES sprite: the same plain circle as every other style. */
public class WanderingCubes extends Sprite {

    public WanderingCubes() {
    }
}
