package kitu.king.picture.activity.video

import com.qmuiteam.qmui.widget.dialog.b
import com.qmuiteam.qmui.widget.dialog.c_2

/**
 * Dialog action that only closes the dialog it belongs to.
 */
internal object DismissClickListener : c_2.b {
    override fun a(dialog: b, index: Int) {
        dialog.dismiss()
    }
}
