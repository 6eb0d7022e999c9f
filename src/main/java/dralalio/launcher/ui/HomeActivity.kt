/*
 * The home screen. HomeActivity inflates its layout and fills the apps RecyclerView through
 * AppAdapter. It wires HomeController, ScrollCallbacks and ReplyInserter to the process-wide
 * LauncherContext and its view model. AppAdapter shows the stored apps in the saved home order and
 * turns a long press into a START_DRAG event. HomeController's ItemTouchHelper then moves rows and
 * saves the order on the drop. The other classes are small targets for home events: item info,
 * wallpaper taps, shortcut setup, prompts and a height-capped layout.
 */
package dralalio.launcher.ui

import android.app.Activity
import android.app.WallpaperManager
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.provider.Settings
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ReportFragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.launcher.ui.GrayscaleBitmapDrawable
import app.launcher.ui.HomeEvent
import app.launcher.ui.LauncherPrompt
import app.launcher.ui.ScrollCallbacks
import app.launcher.ui.ShortcutConfig
import dralalio.launcher.LauncherApp
import dralalio.launcher.R
import dralalio.launcher.core.DatabaseHolder
import dralalio.launcher.core.LauncherContext
import kotlin.math.min

class HomeActivity : Activity(), LifecycleOwner {
  private val registry = LifecycleRegistry(this)
  lateinit var container: FrameLayout
  lateinit var homeController: HomeController
  lateinit var scrollCallbacks: ScrollCallbacks
  lateinit var replyInserter: ReplyInserter
  /**
   * Read from the application on each use; it exists once LauncherApp.onCreate has booted.
   */
  val component: LauncherContext get() = (application as LauncherApp).launcherContext
  val rootView: View get() = container.rootView
  val windowToken: IBinder? get() = window.decorView.windowToken

  override fun getLifecycle() = registry

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Feeds this registry the activity's lifecycle events. Without it the registry never leaves
    // INITIALIZED, and observers bound to this activity stay inactive.
    ReportFragment.injectIfNeededIn(this)
    setContentView(R.layout.activity_home)
    container = findViewById(R.id.container)
    val list = findViewById<RecyclerView>(R.id.apps)
    list.layoutManager = LinearLayoutManager(this)
    // Set before HomeController, whose adapter getter casts list.adapter to AppAdapter on each
    // use.
    list.adapter = AppAdapter(component)
    homeController = HomeController(component, list)
    scrollCallbacks = ScrollCallbacks(component.homeActivity(), list)
    replyInserter = ReplyInserter(findViewById(R.id.reply))
    component.hsiComponent.promptHolder.view = findViewById(R.id.prompt)
    // onDestroy removes this listener, so a destroyed activity's controller gets no later scroll
    // requests.
    component.homeActivity().addListener(homeController)
    component.homeActivity().bind(this)
  }

  override fun onDestroy() {
    component.homeActivity().removeListener(homeController)
    super.onDestroy()
  }

  fun openSettings() = startActivity(Intent(Settings.ACTION_HOME_SETTINGS))

  fun openProUpgrade() = startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))

  fun setStatusBarHidden(hidden: Boolean, animate: Boolean) =
    if (hidden) window.addFlags(FLAG_FULLSCREEN) else window.clearFlags(FLAG_FULLSCREEN)
}

class AppAdapter(private val component: LauncherContext) : RecyclerView.Adapter<AppAdapter.Holder>() {
  /**
   * Sorted once at creation, so a later database write shows only in a new adapter.
   */
  private val apps = component.layoutManager().sort(component.database.apps).toMutableList()

  class Holder(val view: TextView) : RecyclerView.ViewHolder(view)

  override fun getItemCount() = apps.size

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(TextView(parent.context).apply {
    layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
    compoundDrawablePadding = 32
    setPadding(32, 16, 32, 16)
  })

  override fun onBindViewHolder(holder: Holder, position: Int) {
    val app = apps[position]
    val icon = GrayscaleBitmapDrawable(component.storage().iconCache().get(app.pkg))
    // With flags 1, 1 and 1 is 1, not 0, so the icon is set disabled.
    icon.setEnabled(app.flags and DatabaseHolder.DISABLED == 0)
    holder.view.text = app.label
    holder.view.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null)
    holder.view.setOnLongClickListener {
      // Keeps the pressed package for a later item-info request, then asks the view model to start
      // dragging this row.
      component.popupController.item = app.pkg
      component.homeActivity().dispatchEvent(HomeEvent.START_DRAG, holder)
      true
    }
  }

  fun move(from: Int, to: Int) {
    // Example: a move from 0 to 2 in [A, B, C] removes A and inserts it at 2, giving [B, C, A].
    apps.add(to, apps.removeAt(from))
    notifyItemMoved(from, to)
  }

  fun saveOrder() {
    // The whole adapter list is saved, so apps missing from the old order get a place too.
    component.layoutManager().order = apps.map { it.pkg }
    component.layoutManager().save()
  }
}

class HomeController(private val component: LauncherContext, private val list: RecyclerView) :
  ScrollCallbacks.ScrollListener {
  private val adapter get() = list.adapter as AppAdapter
  /**
   * Drags go up and down only; the swipe directions are 0, so onSwiped never runs.
   */
  private val touchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
    // Drags start only through startDrag, not through ItemTouchHelper's own long-press detection.
    override fun isLongPressDragEnabled() = false

    override fun onMove(view: RecyclerView, from: RecyclerView.ViewHolder, to: RecyclerView.ViewHolder): Boolean {
      adapter.move(from.adapterPosition, to.adapterPosition)
      return true
    }

    override fun onSwiped(holder: RecyclerView.ViewHolder, direction: Int) {}

    override fun clearView(view: RecyclerView, holder: RecyclerView.ViewHolder) {
      super.clearView(view, holder)
      // clearView runs once the dragged row is released, so the order is saved once per drag, not
      // once per move.
      adapter.saveOrder()
    }
  })

  init {
    touchHelper.attachToRecyclerView(list)
  }

  fun scrollToTop() = list.scrollToPosition(0)

  fun startDrag(holder: RecyclerView.ViewHolder) = touchHelper.startDrag(holder)

  fun setTouchInterceptionBlocked(blocked: Boolean) {
    component.homeActivity().setTouchInterceptionBlocked(blocked)
    // Also stops the list's parent from intercepting, so the parent cannot take the gesture while
    // interception is blocked.
    list.parent.requestDisallowInterceptTouchEvent(blocked)
  }

  override fun onScrollToTopRequested() = list.smoothScrollToPosition(0)
}

class ReplyInserter(private val field: EditText) {
  fun insertSmartReply(text: CharSequence) {
    // Inserts at the cursor. With no selection, selectionStart is -1 and is coerced to 0, so the
    // text goes first.
    field.text.insert(field.selectionStart.coerceAtLeast(0), text)
  }
}

class PopupController(private val context: Context) {
  var item: String? = null

  /** Stops the scroll and opens the system's details of the popup's app. */
  fun showItemInfo(scrollCallbacks: ScrollCallbacks) {
    scrollCallbacks.cancelScroll(false)
    // With no item, it returns after stopping the scroll and nothing starts.
    val uri = Uri.fromParts("package", item ?: return, null)
    context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
  }
}

class WallpaperTapper(private val context: Context) {
  fun onWallpaperTap(token: IBinder, point: Point) = WallpaperManager.getInstance(context)
    .sendWallpaperCommand(token, WallpaperManager.COMMAND_TAP, point.x, point.y, 0, null)
}

class ShortcutConfigurator {
  fun configure(activity: Activity, config: ShortcutConfig) =
    activity.startActivityForResult(Intent(Intent.ACTION_CREATE_SHORTCUT).setComponent(config.activity), 1)
}

class HsiComponent {
  val promptHolder = PromptHolder()
}

class PromptHolder {
  var view: TextView? = null
  val promptController = PromptController(this)
}

class PromptController(private val holder: PromptHolder) {
  fun show(prompt: LauncherPrompt) = holder.view?.run {
    // The prompt's ordinal indexes launcher_prompts, so the array must follow the enum's order.
    text = resources.getStringArray(R.array.launcher_prompts)[prompt.ordinal]
    visibility = View.VISIBLE
  }
}

class MaxLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
  private var maxHeight = 0

  fun setMaxHeight(px: Int) {
    maxHeight = px
    requestLayout()
  }

  /**
   * Caps the height with AT_MOST: a max of 800 under a parent of 1200 gives at most 800. Until
   * setMaxHeight runs, maxHeight 0 measures to zero height.
   */
  override fun onMeasure(widthSpec: Int, heightSpec: Int) = super.onMeasure(
    widthSpec, MeasureSpec.makeMeasureSpec(min(maxHeight, MeasureSpec.getSize(heightSpec)), MeasureSpec.AT_MOST)
  )
}
