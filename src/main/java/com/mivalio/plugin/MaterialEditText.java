/*
 * Edit text that can take away its background, which holds the underline, and later put the same
 * drawable back; it also sets the hint color under its own method name.
 */
package com.mivalio.plugin;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Text field used by the sign-in, sign-up and form screens.
 */
public class MaterialEditText extends AppCompatEditText {

    /**
     * Holds the background removed by setHideUnderline(true) so the same drawable can be restored;
     * null until the first hide.
     */
    private Drawable underline;

    public MaterialEditText(Context context) {
        super(context);
    }

    public MaterialEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaterialEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMetHintTextColor(int color) {
        setHintTextColor(color);
    }

    public void setHideUnderline(boolean hideUnderline) {
        if (hideUnderline && getBackground() != null) {
            underline = getBackground();
            setBackground(null);
        } else if (!hideUnderline && underline != null) {
            setBackground(underline);
        }
    }
}
