/*
 * The rating is a float kept within 0 to 5. setRating stores it and asks for a redraw; onDraw
 * fills each circle whose index is below the rating; onTouchEvent maps the touch x to a whole star
 * count and reports changes to the listener with fromUser true. A call to setRating from code does
 * not notify the listener.
 */
package com.mivalio.plugin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A row of five stars drawn as circles; a tap or drag on the n-th star sets the rating to n.
 */
public class SimpleRatingBar extends View {

    public interface OnRatingBarChangeListener {
        void onRatingChanged(SimpleRatingBar simpleRatingBar, float rating, boolean fromUser);
    }

    private static final int NUMBER_OF_STARS = 5;

    private final Paint filledPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float rating;
    private OnRatingBarChangeListener listener;

    public SimpleRatingBar(Context context) {
        this(context, null);
    }

    public SimpleRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        filledPaint.setColor(Color.parseColor("#FFB300"));
        emptyPaint.setColor(Color.parseColor("#D6D6D6"));
        setClickable(true);
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        // Clamps to 0 to 5, so setRating(7) stores 5 and setRating(-1) stores 0; invalidate
        // schedules a redraw.
        this.rating = Math.max(0, Math.min(NUMBER_OF_STARS, rating));
        invalidate();
    }

    public void setOnRatingBarChangeListener(OnRatingBarChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each star takes 40 dp, so the wanted size is 200 dp by 40 dp; resolveSize keeps that
        // within the parent's limits.
        int starSize = (int) (40 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(starSize * NUMBER_OF_STARS, widthMeasureSpec), resolveSize(starSize, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float starWidth = getWidth() / (float) NUMBER_OF_STARS;
        // Circles use 40% of the smaller of star width and height, which leaves a gap between
        // neighbours.
        float radius = Math.min(starWidth, getHeight()) * 0.4f;
        for (int i = 0; i < NUMBER_OF_STARS; i++) {
            // Circle i is filled when i < rating, so a rating of 2.5 fills circles 0, 1 and 2.
            canvas.drawCircle(starWidth * i + starWidth / 2, getHeight() / 2f, radius, i < rating ? filledPaint : emptyPaint);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP) {
            float starWidth = getWidth() / (float) NUMBER_OF_STARS;
            // The ceiling of x over the star width gives the star under the finger: on a 500 px
            // bar, x = 230 gives ceil(2.3) = 3. A zero-width view yields 0.
            float newRating = starWidth > 0 ? (float) Math.ceil(event.getX() / starWidth) : 0;
            // Clamps to 1 to 5, so a touch at x = 0 or on a zero-width view still gives 1, and a
            // drag past either end stays in range; touch never sets 0.
            newRating = Math.max(1, Math.min(NUMBER_OF_STARS, newRating));
            // Only real changes reach the listener, so dragging within one star fires once.
            if (newRating != rating) {
                setRating(newRating);
                if (listener != null) {
                    listener.onRatingChanged(this, rating, true);
                }
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Calling performClick on release lets click listeners and accessibility services
                // see the tap.
                performClick();
            }
            // Returning true keeps the rest of the gesture, including later move and up events,
            // coming to this view.
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
