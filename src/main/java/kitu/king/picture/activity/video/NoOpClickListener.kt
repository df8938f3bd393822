/*
 * Click listener that does nothing when a view is clicked.
 */
package kitu.king.picture.activity.video

import android.view.View

internal object NoOpClickListener : View.OnClickListener {
  override fun onClick(v: View) {
  }
}
