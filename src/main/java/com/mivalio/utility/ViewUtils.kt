/*
 * Top-level helpers for checking visibility and configuring views, called from Java through the
 * ViewUtils facade class. Most take varargs so one call updates several views, and API-level
 * checks choose between relative and absolute variants.
 */
@file:JvmName("ViewUtils")
@file:JvmMultifileClass

package com.mivalio.utility

import android.content.Context
import android.os.Build
import android.view.View
import android.widget.EditText

fun isVisible(view: View): Boolean {
    return view.visibility == View.VISIBLE
}

fun isGone(view: View): Boolean {
    return view.visibility == View.GONE
}

fun isInVisible(view: View): Boolean {
    return view.visibility == View.INVISIBLE
}

fun show(vararg views: View){
    for (v in views) {
        v.visibility = View.VISIBLE
    }
}

/**
 * Uses GONE rather than INVISIBLE, so hidden views give up their layout space.
 */
fun hide(vararg views: View){
    for (v in views) {
        v.visibility = View.GONE
    }
}

fun isRTL(context: Context): Boolean {
    // Layout direction exists only from API 17, so older devices always report left-to-right.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
        return false
    }
    return context.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
}

fun setCompoundDrawables(start: Int, top: Int, end: Int, bottom: Int, vararg views: EditText){
    // From API 17, start and end follow the layout direction; below it, they are applied as left
    // and right.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        for (v in views) {
            v.setCompoundDrawablesRelativeWithIntrinsicBounds(start, top, end, bottom)
        }
    } else {
        for (v in views) {
            v.setCompoundDrawablesWithIntrinsicBounds(start, top, end, bottom)
        }
    }
}

fun setInputType(inputType: Int, vararg views: EditText){
    for (v in views) {
        v.inputType = inputType
    }
}

fun setFocusableInTouchMode(isFocusable: Boolean, vararg views: View){
    for (v in views) {
        v.isFocusableInTouchMode = isFocusable
    }
}

/**
 * Arguments are in dp, and each one is converted to pixels through Utils.convertDpToPixels before
 * being applied.
 */
fun setPadding(view: View, left: Int, top: Int, right: Int, bottom: Int) {
    view.setPadding(Utils.convertDpToPixels(view.context, left), Utils.convertDpToPixels(view.context, top), Utils.convertDpToPixels(view.context, right), Utils.convertDpToPixels(view.context, bottom));
}
