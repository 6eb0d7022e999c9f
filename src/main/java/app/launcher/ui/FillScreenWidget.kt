/*
 * Shows a dismissible dialog that plays a tutorial animation and holds a switch for the
 * fill-screen setting. Construction inflates the layout, wires the click, layout and drag
 * listeners, and sets the switch from the factory's options. After the first global layout, the
 * dialog is placed from the factory point and zoomed in while the backdrop fades in. The same
 * placement is redone on each layout change and config change. animateDismiss fades the backdrop
 * and only then removes the root view and runs the base dismissal.
 */
package app.launcher.ui

import android.graphics.Point
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewTreeObserver
import android.widget.CompoundButton
import android.widget.ImageView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.imported.ElasticDragDismissFrameLayout
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.ui.MaxLayout
import dralalio.launcher.util.AnimationUtils
import dralalio.launcher.util.Config
import dralalio.launcher.util.DismissView

class FillScreenWidget(context: LauncherContext, activity: HomeActivity, factory: Factory)
  : BaseWidget<FillScreenWidget.Factory>(context, activity, factory),
  ViewTreeObserver.OnGlobalLayoutListener,
  ElasticDragDismissFrameLayout.Listener {
  private val rootView = this.inflateRoot()
  private val dismissView = rootView.findViewById<DismissView>(R.id.dismiss_view)
  private val dialog = rootView.findViewById<MaxLayout>(R.id.dialog)
  private val elasticDragLayout = rootView.findViewById<ElasticDragDismissFrameLayout>(R.id.elastic_drag_layout)
  private val tutorialImageView = rootView.findViewById<ImageView>(R.id.tutorial_image_view)
  private val fillScreenContainer = rootView.findViewById<View>(R.id.fill_screen_container)
  private val fillScreenSwitch = rootView.findViewById<CompoundButton>(R.id.fill_screen_switch)

  init {
    rootView.visibility = View.VISIBLE

    dialog.visibility = View.VISIBLE
    dialog.setMaxHeight(context.windowMetrics.maxHeight())

    dismissView.setOnClickListener { dismiss() }

    // The y is recomputed after every layout so it always matches the dialog's current height.
    dialog.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
      override fun onLayoutChange(
        view: View,
        left: Int, top: Int, right: Int, bottom: Int,
        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {

        dialog.y = context.windowMetrics.computeY(
          y = factory.point.y,
          height = dialog.height).toFloat()
      }
    })
    // This is a one-shot listener: onGlobalLayout removes it, so the entrance animation runs once
    // and only after the dialog has a measured size.
    dialog.viewTreeObserver.addOnGlobalLayoutListener(this)
    elasticDragLayout.setListener(this)

    val animation = AnimatedDrawable.load(activity, R.drawable.widget_fill_screen_tutorial)
    tutorialImageView.setImageDrawable(animation)
    // If the drawable fails to load, the image view gets null and nothing is started.
    if (animation != null) {
      animation.addListener(object: DrawableLoader.Listener {
        override fun onLoaded(drawable: Drawable) {
          tutorialImageView.post {
            animation.start()
          }
        }
      })
      // A start is posted now as well as on load, so the animation starts whether the drawable is
      // ready at once or only later.
      tutorialImageView.post { animation.start() }
    }

    // Only the value 1 counts as on; any other value leaves the switch off.
    fillScreenSwitch.isChecked = factory.options.fillScreenValue == 1
    // Tapping the whole row toggles the switch. The setting is saved as 1 or 0 from the state
    // after the toggle.
    fillScreenContainer.setOnClickListener {
      fillScreenSwitch.toggle()
      context.settings.setFillScreen(if (fillScreenSwitch.isChecked) 1 else 0)
    }
  }

  override fun getLayoutId() = R.layout.dialog_widget_fill_screen

  override fun onConfigChanged(config: Config) {
    super.onConfigChanged(config)

    dialog.setMaxHeight(context.windowMetrics.maxHeight())
    dialog.y = context.windowMetrics.computeY(
      y = factory.point.y,
      height = dialog.height).toFloat()
    dialog.requestLayout()
  }

  override fun animateDismiss() {
    // The drag listener is dropped first, so drag callbacks cannot call dismiss again during the
    // fade. The root view is removed only in the end action, so the fade stays visible.
    elasticDragLayout.removeListener(this)
    AnimationUtils.cancelAnimations(elasticDragLayout)
    AnimationUtils.fadeOut(dismissView).withEndAction {
      activity.container.removeView(rootView)
      super.animateDismiss()
    }
  }

  override fun onGlobalLayout() {
    dialog.viewTreeObserver.removeOnGlobalLayoutListener(this)

    dialog.y = context.windowMetrics.computeY(
      y = factory.point.y,
      height = dialog.height).toFloat()

    // The dialog starts at 80% scale and fully transparent, pivoted at its horizontal centre and
    // at the point's y, so the zoom grows out from that height.
    with(elasticDragLayout) {
      scaleX = 0.8f
      scaleY = 0.8f
      alpha = 0f
      pivotX = width / 2f
      pivotY = factory.point.y.toFloat()
      AnimationUtils.zoomIn(this)
    }

    with(dismissView) {
      alpha = 0f
      AnimationUtils.fadeIn(this)
    }
  }

  override fun onDrag(elasticOffset: Float, elasticOffsetPixels: Float, rawOffset: Float, rawOffsetPixels: Float) {/* no-op */}
  override fun onDismissRequested() {
    dismiss()
  }

  override fun onHidden() {/* no-op */}

  class Factory(context: LauncherContext, val point: Point, val options: WidgetData) : BaseFactory(context) {
    override fun createWidget(activity: HomeActivity) =
        FillScreenWidget(context, activity, this)

    /**
     * Preferences are loaded when the factory is built, before any widget it creates reads
     * settings.
     */
    init {
      context.preferences.load()
    }
  }

}
