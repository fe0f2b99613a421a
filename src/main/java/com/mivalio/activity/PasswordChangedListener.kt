/*
 * Alert listener that, whatever the purpose or bundle, calls onBackPressed on its owner's
 * activity.
 */
package com.mivalio.activity

import android.os.Bundle

import com.mivalio.dialog.AlertDialog

internal class PasswordChangedListener(private val owner: ApplyPasswordCallback) :
    AlertDialog.Listener {
    override fun performPostAlertAction(purpose: Int, bundle: Bundle?) {
        owner.activity.onBackPressed()
    }
}
