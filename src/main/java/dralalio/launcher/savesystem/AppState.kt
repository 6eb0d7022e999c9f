package dralalio.launcher.savesystem

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The app's own saved state, loaded in [scope]. */
class AppState(context: Context, scope: CoroutineScope) {
  private val prefs = context.getSharedPreferences("app_state", Context.MODE_PRIVATE)
  /** 1 when widgets fill the screen. */
  var fillScreenValue = 0
    private set

  init {
    scope.launch { fillScreenValue = prefs.getInt("fill_screen", 0) }
  }

  fun setFillScreen(value: Int) {
    fillScreenValue = value
    prefs.edit().putInt("fill_screen", value).apply()
  }
}
