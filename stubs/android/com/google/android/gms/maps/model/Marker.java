/*
 * Stand-in for the Google Maps SDK's Marker (the real SDK needs the Play services app): a marker
 * on a GoogleMap stand-in, made from its MarkerOptions.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private LatLng position;
    private float rotation;
    /**
     * The real Marker has setters for icon and z-index; here both are fixed.
     */
    private final BitmapDescriptor icon;
    private final float zIndex;

    public Marker(MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("Position must be specified for the marker.");
        }
        position = options.getPosition();
        rotation = options.getRotation();
        icon = options.getIcon();
        zIndex = options.getZIndex();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latLng) {
        if (latLng == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        position = latLng;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public float getZIndex() {
        return zIndex;
    }
}
