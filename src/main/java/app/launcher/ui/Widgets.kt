/*
 * Widgets are made by a factory for a HomeActivity, inflated into its container and tracked one at
 * a time by WidgetManager. createOrUpdateWidget either passes the current configuration to the
 * widget it already holds or builds a FillScreenWidget centred on the container. dismiss goes
 * through animateDismiss, whose base form calls onDismissed, and that empties the slot so the next
 * call builds a new widget. DrawableLoader decodes a drawable on a new thread and posts the result
 * to the main looper. There AnimatedDrawable copies the frames into itself before telling its own
 * listeners.
 */
package app.launcher.ui

import android.content.Context
import android.graphics.Point
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.util.Config

abstract class BaseWidget<F : BaseFactory>(val context: LauncherContext, val activity: HomeActivity, val factory: F) {
  var config: Config? = null

  abstract fun getLayoutId(): Int

  /**
   * Inflates against the container so its layout params apply, without attaching, then adds the
   * view itself and returns it.
   */
  fun inflateRoot() = LayoutInflater.from(activity).inflate(getLayoutId(), activity.container, false)
    .also { activity.container.addView(it) }

  open fun onConfigChanged(config: Config) {
    this.config = config
  }

  fun dismiss() = animateDismiss()

  /** Tells the widget manager that the widget is gone; a subclass calls it when its exit ends. */
  open fun animateDismiss() = context.widgetManager.onDismissed(this)
}

abstract class BaseFactory(val context: LauncherContext) {
  abstract fun createWidget(activity: HomeActivity): BaseWidget<*>
}

class WidgetData(val fillScreenValue: Int)

class WidgetManager(private val context: LauncherContext) {
  private var widget: BaseWidget<*>? = null

  fun createOrUpdateWidget(activity: HomeActivity) {
    val shown = widget
    // While a widget is held, nothing new is built; the held widget only gets the activity's
    // current configuration.
    if (shown != null) return shown.onConfigChanged(Config(activity.resources.configuration))
    val centre = Point(activity.container.width / 2, activity.container.height / 2)
    widget = FillScreenWidget.Factory(context, centre, WidgetData(context.settings.fillScreenValue)).createWidget(activity)
  }

  fun onDismissed(widget: BaseWidget<*>) {
    // An identity check: only the held widget clears the slot, and a call from any other widget
    // changes nothing.
    if (this.widget === widget) this.widget = null
  }
}

/** Loads a drawable off the main thread and hands it to a listener on the main thread. */
object DrawableLoader {
  interface Listener {
    fun onLoaded(drawable: Drawable)
  }

  fun load(context: Context, res: Int, listener: Listener) {
    val main = Handler(Looper.getMainLooper())
    Thread { context.getDrawable(res)!!.let { main.post { listener.onLoaded(it) } } }.start()
  }
}

class AnimatedDrawable private constructor() : AnimationDrawable(), DrawableLoader.Listener {
  private val listeners = mutableListOf<DrawableLoader.Listener>()

  fun addListener(listener: DrawableLoader.Listener) = listeners.add(listener)

  override fun onLoaded(drawable: Drawable) {
    val frames = drawable as AnimationDrawable
    for (i in 0 until frames.numberOfFrames) addFrame(frames.getFrame(i), frames.getDuration(i))
    listeners.forEach { it.onLoaded(this) }
  }

  companion object {
    fun load(context: Context, res: Int): AnimatedDrawable? = AnimatedDrawable().also { DrawableLoader.load(context, res, it) }
  }
}
