/*
 * Draws the source bitmap through a shader into a new bitmap of the same size, shaped as a rounded
 * rectangle, then frees the source. The fixed key lets Picasso cache the result apart from the
 * plain image.
 */
package com.mivalio.plugin;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that rounds the corners of a loaded image.
 */
public class RoundedCornerTransform implements Transformation {

    private static final float RADIUS_FRACTION = 0.1f;

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // The radius is a tenth of the shorter side, so a 400x300 image gets 30 px corners.
        float radius = Math.min(source.getWidth(), source.getHeight()) * RADIUS_FRACTION;
        new Canvas(output).drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radius, radius, paint);
        // The new bitmap replaces the source, so the source is recycled to free its memory right
        // away.
        if (output != source) {
            source.recycle();
        }
        return output;
    }

    @Override
    public String key() {
        return "rounded_corner";
    }
}
