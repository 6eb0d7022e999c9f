/*
 * Each method shows a DialogHelper dialog on wallpaperContext. The access and broken dialogs pass
 * the notification listener settings action, which their positive button opens; the dots dialog's
 * button only closes it.
 */
package dralalio.launcher.notification

import android.content.Context
import android.provider.Settings
import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext
import dralalio.launcher.util.DialogHelper

object NotificationDialogs {
  fun showNotificationAccessDialog(context: Context, component: LauncherContext, wallpaperContext: Context) =
    DialogHelper.show(wallpaperContext, R.string.notification_access, Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)

  fun showNotificationsBrokenDialog(context: Context, component: LauncherContext, wallpaperContext: Context) =
    DialogHelper.show(wallpaperContext, R.string.notifications_broken, Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)

  fun showNotificationDotsDialog(context: Context, component: LauncherContext, wallpaperContext: Context) =
    DialogHelper.show(wallpaperContext, R.string.notification_dots)
}
