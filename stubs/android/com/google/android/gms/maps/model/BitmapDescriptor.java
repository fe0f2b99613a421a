/*
 * Stand-in for the Google Maps SDK's BitmapDescriptor (the real SDK needs the Play services app):
 * the image of a marker, kept as a bitmap or as a drawable resource id. Nothing is drawn here.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getResourceId() {
        return resourceId;
    }
}
