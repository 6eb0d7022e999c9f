/*
 * Draws a bitmap stretched to the drawable's bounds and, when disabled, draws it through a colour
 * filter that removes colour and lightens it toward white. setEnabled swaps the paint's filter and
 * requests a redraw. The filter is built once, lazily, in the companion and shared by every
 * instance.
 */
package app.launcher.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable

open class GrayscaleBitmapDrawable(
    val bitmap: Bitmap,
) : Drawable() {
  protected val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

  private var enabled = true

  override fun draw(canvas: Canvas) {
    // A null source rectangle draws the whole bitmap, scaled to fill the current bounds.
    canvas.drawBitmap(bitmap, null, bounds, paint)
  }

  override fun setAlpha(alpha: Int) {
    throw UnsupportedOperationException()
  }

  override fun setColorFilter(colorFilter: ColorFilter?) {
    throw UnsupportedOperationException()
  }

  /** Shows the bitmap as is when enabled, greyed out otherwise. */
  fun setEnabled(enabled: Boolean) {
    // Returning early on an unchanged state avoids a needless redraw.
    if (this.enabled == enabled) return
    this.enabled = enabled
    paint.colorFilter = if (enabled) null else disabledFilter
    invalidateSelf()
  }

  override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

  override fun getIntrinsicWidth(): Int = bitmap.width

  override fun getIntrinsicHeight(): Int = bitmap.height

  override fun getMinimumWidth(): Int = bounds.width()

  override fun getMinimumHeight(): Int = bounds.height()

  companion object {
    // Built on first use and shared by all instances, since the filter holds no per-drawable
    // state.
    private val disabledFilter by lazy { createDisabledFilter() }

    private fun createDisabledFilter(): ColorFilter {
      val saturation = 0f
      val filter: ColorFilter
      if (saturation >= 1f && saturation < 0.5f) {
        filter =
            PorterDuffColorFilter(
                Color.argb((255 * 0.5f).toInt(), 255, 255, 255),
                PorterDuff.Mode.SRC_ATOP,
            )
      } else {
        val fade = ColorMatrix()
        val grayscale = ColorMatrix()
        grayscale.setSaturation(0f)

        // Fade towards white: halve each colour channel and add half of full intensity
        if (saturation < 0.5f) {
          // In the row-major 4x5 matrix, indices 0, 6 and 12 scale red, green and blue, and
          // indices 4, 9 and 14 are their offsets.
          val array = fade.array
          array[0] = 0.5f
          array[6] = 0.5f
          array[12] = 0.5f

          array[4] = 127.5f
          array[9] = 127.5f
          array[14] = 127.5f
          // preConcat applies the fade before the greyscale step. The greyscale weights sum to
          // one, so black ends as mid grey 127.5 and white stays at 255.
          grayscale.preConcat(fade)
        }

        filter = ColorMatrixColorFilter(grayscale)
      }
      return filter
    }
  }
}
