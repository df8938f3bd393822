/*
 * Click listener that dismisses the AlertDialog it was built with whenever its view is clicked.
 */
package kitu.king.picture.loginAndVip.ui

import android.app.AlertDialog
import android.view.View

internal class DismissDialogClickListener(private val dialog: AlertDialog) : View.OnClickListener {
    override fun onClick(view: View) {
        dialog.dismiss()
    }
}
