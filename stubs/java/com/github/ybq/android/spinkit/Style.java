// Stand-in for Android-SpinKit (not served here): every style draws one plain filled circle.
package com.github.ybq.android.spinkit;

public enum Style {
    DOUBLE_BOUNCE,
    WANDERING_CUBES,
    CUBE_GRID,
    FOLDING_CUBE
}
