/*
 * Stand-in for BlurKit's BlurLayout (the library is not served here): a FrameLayout that shows its
 * children without blurring what lies behind it.
 */
package com.wonderkiln.blurkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BlurLayout extends FrameLayout {

    public BlurLayout(Context context) {
        super(context);
    }

    public BlurLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
