package com.mivalio.utility;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import com.mivalio.appdata.Constants;

/**
 * Typefaces of the app. No font files ship with it, so the regular and bold faces are the
 * system's.
 */
public class Font {
    /**
     * These are style values compared in bind. Any other value falls back to the regular face.
     */
    public static final int BOLD = 0;
    public static final int REGULAR = 3;

    public static Typeface getRegular(Context context) {
        return Typeface.DEFAULT;
    }

    public static Typeface getBold(Context context) {
        return Typeface.DEFAULT_BOLD;
    }

    /**
     * Sets BOLD or REGULAR on the view; any other style value gives the regular face.
     */
    public static void bind(Context context, int style, TextView textView) {
        textView.setTypeface(style == BOLD ? getBold(context) : getRegular(context));
    }

    /**
     * The face of an n-level text line: the asset font its style names, or the regular face when
     * the style names none.
     */
    public static Typeface getTypeFaceNLevel(Context context, int style) {
        String font = Constants.NLevelImageStyles.getAppFontByValue(context, style);
        // An empty name means the style has no asset font.
        if (font.isEmpty()) {
            return getRegular(context);
        }
        // The asset is read again on every call. A name with no matching asset file makes
        // createFromAsset throw.
        return Typeface.createFromAsset(context.getAssets(), font);
    }
}
