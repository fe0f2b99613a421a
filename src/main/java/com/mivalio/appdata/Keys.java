package com.mivalio.appdata;

/**
 * Groups of key names, implemented by the classes that use them.
 */
public interface Keys {

    interface Prefs {
    }

    interface Extras {
    }

    interface MetaDataKeys {
    }
}
