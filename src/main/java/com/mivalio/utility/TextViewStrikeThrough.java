/*
 * Draws a dark grey 4-pixel line across the view's full width at half its height, after the normal
 * text rendering, so the strike runs over the whole view and not only the text.
 */
package com.mivalio.utility;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.mivalio.R;

public class TextViewStrikeThrough extends AppCompatTextView {

    private Paint paint;

    public TextViewStrikeThrough(Context context) {
        super(context);
    }

    public TextViewStrikeThrough(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The Paint is built on the first draw and reused on later draws, so onDraw allocates
        // nothing after that.
        if (paint == null) {
            paint = new Paint();
            paint.setColor(ContextCompat.getColor(getContext(), R.color.dark_grey));
            paint.setStyle(Paint.Style.FILL);
            paint.setStrikeThruText(true);
            paint.setStrokeWidth(4);
            paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        }

        canvas.drawLine(0, getHeight() / 2, getWidth(), getHeight() / 2, paint);
    }
}
