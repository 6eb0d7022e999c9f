package app.launcher.ui

import android.content.ComponentName
import androidx.recyclerview.widget.RecyclerView

class ScrollCallbacks(private val viewModel: HomeEventViewModel, private val list: RecyclerView) {
  interface ScrollListener {
    fun onScrollToTopRequested()

    fun onScrollTimeChanged(now: Long) {}
  }

  fun smoothScrollToTop() = viewModel.notifyListeners()

  /** The list stops where it is: it has no eased stop for [animate] to choose. */
  fun cancelScroll(animate: Boolean) = cancelRecyclerViewScroll()

  fun cancelRecyclerViewScroll() = list.stopScroll()
}

class ShortcutConfig(val activity: ComponentName)
