/*
 * Sets up the process once: it stores the instance, then starts Paper storage, Firebase analytics
 * and AppManager in that order. The static getter reads the kept super categories through the
 * stored instance.
 */
package com.mivalio.structure;

import android.app.Application;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mivalio.appdata.AppManager;
import com.mivalio.appdata.Dependencies;
import com.mivalio.models.SuperCategories;
import com.mivalio.models.superCategories.SuperCategoriesData;

import io.paperdb.Paper;

public class MyApplication extends Application {
    private static MyApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so the static getter has a context once onCreate has run; before that,
        // instance is null.
        instance = this;
        Paper.init(this);
        Dependencies.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        AppManager.getInstance().init(this);
    }

    /**
     * The super categories last saved by Dependencies.setSuperCategoryData, or null when none
     * were saved.
     */
    public static SuperCategoriesData getSuperCategoriesData() {
        SuperCategories superCategories = Dependencies.getSuperCategoryData(instance);
        if (superCategories == null) {
            return null;
        }
        // Wraps the stored list in a new SuperCategoriesData, the form callers use.
        SuperCategoriesData superCategoriesData = new SuperCategoriesData();
        superCategoriesData.setData(superCategories.getSuperCategoryList());
        return superCategoriesData;
    }
}
