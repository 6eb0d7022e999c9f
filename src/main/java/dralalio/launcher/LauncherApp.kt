/*
 * Boots the launcher as the process starts and keeps the LauncherContext that activities read.
 */
package dralalio.launcher

import android.app.Application
import dralalio.launcher.core.BootManager
import dralalio.launcher.core.LauncherContext

class LauncherApp : Application() {
  lateinit var launcherContext: LauncherContext
    private set

  override fun onCreate() {
    super.onCreate()
    launcherContext = BootManager(this).finishOnMainThread()
  }
}
