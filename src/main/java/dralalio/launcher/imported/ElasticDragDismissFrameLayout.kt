/*
 * Takes a vertical move once it passes the touch slop and shifts itself by half the drag. It
 * reports the shifted and raw offsets to each listener, in pixels and as fractions of the
 * threshold.
 */
package dralalio.launcher.imported

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs

/** Follows a vertical drag at half its length; one that ends past a threshold asks to dismiss. */
class ElasticDragDismissFrameLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
  interface Listener {
    fun onDrag(elasticOffset: Float, elasticOffsetPixels: Float, rawOffset: Float, rawOffsetPixels: Float)

    fun onDismissRequested()

    fun onHidden()
  }

  private val listeners = mutableListOf<Listener>()
  private val slop = ViewConfiguration.get(context).scaledTouchSlop
  /**
   * The threshold is 100dp: at density 3, a release more than 300 raw pixels from the down point
   * asks to dismiss.
   */
  private val threshold = 100 * resources.displayMetrics.density
  private var startY = 0f

  fun setListener(listener: Listener) = listeners.add(listener)

  fun removeListener(listener: Listener) = listeners.remove(listener)

  override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
    if (event.actionMasked == MotionEvent.ACTION_DOWN) startY = event.rawY
    return event.actionMasked == MotionEvent.ACTION_MOVE && abs(event.rawY - startY) > slop
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    val raw = event.rawY - startY
    when (event.actionMasked) {
      // Refusing the down leaves taps to the children; the layout only gets a drag through
      // interception.
      MotionEvent.ACTION_DOWN -> return false
      MotionEvent.ACTION_MOVE -> {
        translationY = raw / 2
        // Iterates a copy, so a listener may remove itself inside the callback.
        listeners.toList().forEach { it.onDrag(translationY / threshold, translationY, raw / threshold, raw) }
      }
      MotionEvent.ACTION_UP -> if (abs(raw) > threshold) listeners.toList().forEach { it.onDismissRequested() } else animate().translationY(0f)
      MotionEvent.ACTION_CANCEL -> animate().translationY(0f)
    }
    return true
  }
}
