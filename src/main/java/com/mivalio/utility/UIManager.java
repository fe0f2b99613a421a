/*
 * Holds fixed UI settings behind getters, along with mutable static flags and a grid column count
 * that other code shares. getMapStyle picks the raw map style resource from isMapThemeLight.
 * Because that value is the constant false, getMapStyle always returns the dark style.
 */
package com.mivalio.utility;

import com.mivalio.R;

public class UIManager {
    private static final int appTheme = 1;
    private static final boolean isMapThemeLight = false;
    private static final boolean isWhiteLabel = true;
    private static final int splashBackground = 0;
    public static boolean isPickup;
    public static boolean isSuperCategoryDataAvailable;
    public static boolean isGetSuperCategoriesInProgress;
    public static int gridColumns = 2;

    public static int getMapStyle() {
        return isMapThemeLight() ? R.raw.map_style_light : R.raw.map_style_dark;
    }

    public static int getAppTheme() {
        return appTheme;
    }

    public static int getSplashBackground() {
        return splashBackground;
    }

    public static boolean isMapThemeLight() {
        return isMapThemeLight;
    }

    public static boolean isWhiteLabel() {
        return isWhiteLabel;
    }
}
