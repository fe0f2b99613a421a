/*
 * Stand-in for the Google Maps SDK's Circle (the real SDK needs the Play services app): a circle on
 * a GoogleMap stand-in, made from its CircleOptions.
 */
package com.google.android.gms.maps.model;

public final class Circle {

    /**
     * The real Circle can change its center, radius and colour; this stub cannot.
     */
    private final LatLng center;
    private final double radius;
    private final int strokeColor;
    private boolean visible = true;

    public Circle(CircleOptions options) {
        if (options.getCenter() == null) {
            throw new IllegalArgumentException("center must not be null.");
        }
        center = options.getCenter();
        radius = options.getRadius();
        strokeColor = options.getStrokeColor();
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
