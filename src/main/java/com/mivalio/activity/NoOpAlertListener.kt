/*
 * Empty alert listener that ignores every post-alert callback.
 */
package com.mivalio.activity

import android.os.Bundle

import com.mivalio.dialog.AlertDialog

internal object NoOpAlertListener : AlertDialog.Listener {
    override fun performPostAlertAction(purpose: Int, bundle: Bundle?) {}
}
