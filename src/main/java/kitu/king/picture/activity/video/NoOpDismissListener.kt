/*
 * Popup dismiss listener whose callback does nothing when the popup closes.
 */
package kitu.king.picture.activity.video

import android.widget.PopupWindow

internal object NoOpDismissListener : PopupWindow.OnDismissListener {
  override fun onDismiss() {
  }
}
