/*
 * Stand-in for the Google Maps SDK's CameraUpdate (the real SDK needs the Play services app): a
 * change of the camera, worked out from the current camera and the size of the map view.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {

    CameraUpdate() {
    }

    abstract CameraPosition apply(CameraPosition current, Projection projection);
}
