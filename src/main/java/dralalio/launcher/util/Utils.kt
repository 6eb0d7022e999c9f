/*
 * Small helpers behind home events: a one-shot event relay on LiveData, fixed flags, dialogs, the
 * saved weather location and integration consent, screenshots and view animations. Most dialogs go
 * through DialogHelper.show. It takes a message and, for some dialogs, a settings action that the
 * positive button starts.
 */
package dralalio.launcher.util

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.provider.Settings
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import app.launcher.ui.HomeEvent
import dralalio.launcher.R
import dralalio.launcher.core.LauncherContext
import java.io.File
import ninja.sesame.lib.bridge.v1.SesameFrontend

/** Hands each posted event to an observer once: a later observer gets no replay. */
class EventDispatcher {
  /**
   * Holds the pending event, or null once an observer has taken it.
   */
  private val event = MutableLiveData<HomeEvent?>()

  fun post(event: HomeEvent) {
    // setValue needs the main thread. With no active observer, a second post replaces the first,
    // undelivered one.
    this.event.value = event
  }

  fun observe(owner: LifecycleOwner, handler: (HomeEvent) -> Unit) = event.observe(owner) { posted ->
    if (posted != null) {
      // Cleared before the handler runs, so observers not yet reached, and any observer added
      // later, see null and skip the event.
      event.value = null
      handler(posted)
    }
  }
}

class SwitchCaseException(message: String) : RuntimeException(message)

/** Features in testing and debug behaviour: both off. */
object FeatureFlags {
  fun isEnabled() = false
}

object DebugFlags {
  val enabled = false
}

class LegacyMigration(private val ctx: LauncherContext) {
  /**
   * True when any stored app has a null or empty label; an empty table gives false.
   */
  fun needsMigration() = ctx.database.apps.any { it.label.isNullOrEmpty() }
}

object LocationPermissions {
  /** Android before 6 grants it at install. */
  fun requestLocationPermission(activity: Activity) {
    // Request code 2; the answer reaches the activity's onRequestPermissionsResult.
    if (Build.VERSION.SDK_INT >= 23) activity.requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), 2)
  }
}

class ScreenshotTaker(component: LauncherContext, activity: Activity, view: View) {
  init {
    // Draws the view at its current size; a view with a width or height of 0 makes createBitmap
    // throw.
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    // Named by the current time in milliseconds, so two shots in the same millisecond share a
    // file.
    File(activity.filesDir, "screenshot-${System.currentTimeMillis()}.png").outputStream()
      .use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
  }
}

class Config(val configuration: Configuration)

class DismissView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
  init {
    // A translucent black scrim: an alpha of 0x99 is 153 of 255.
    setBackgroundColor(0x99000000.toInt())
  }
}

object AnimationUtils {
  fun cancelAnimations(view: View) = view.animate().cancel()

  fun fadeIn(view: View) = view.animate().alpha(1f)

  fun fadeOut(view: View) = view.animate().alpha(0f)

  /**
   * Brings scale and alpha back to 1 with the default duration.
   */
  fun zoomIn(view: View) = view.animate().scaleX(1f).scaleY(1f).alpha(1f)
}

object DialogHelper {
  fun showNoFavoritesDialog(component: LauncherContext, context: Context) = show(context, R.string.no_favorites)

  fun showTooManyFavoritesDialog(component: LauncherContext, context: Context) = show(context, R.string.too_many_favorites)

  fun showChangelog(component: LauncherContext, context: Context) {
    // Stores the version code before the changelog shows.
    component.preferences.edit().putInt("dralalio.launcher.key.CHANGELOG_VERSION_CODE", 381).apply()
    show(context, R.string.changelog)
  }

  fun showLongPressDialog(context: Context) = show(context, R.string.long_press)

  fun showEditIconOrNameDialog(context: Context) = show(context, R.string.edit_icon_or_name)

  /** A plain dialog; with [settings], its positive button opens that settings screen. */
  fun show(context: Context, message: Int, settings: String? = null): AlertDialog = AlertDialog.Builder(context)
    .setMessage(message)
    .setPositiveButton(android.R.string.ok) { _, _ -> settings?.let { context.startActivity(Intent(it)) } }
    .show()
}

class AccessibilityDialogs {
  fun showServiceBrokenDialog(activity: Activity) =
    DialogHelper.show(activity, R.string.accessibility_broken, Settings.ACTION_ACCESSIBILITY_SETTINGS)

  fun showServicePermissionDialog(activity: Activity) =
    DialogHelper.show(activity, R.string.accessibility_permission, Settings.ACTION_ACCESSIBILITY_SETTINGS)

  fun showLockScreenRootDeniedDialog(activity: Activity) = DialogHelper.show(activity, R.string.lock_screen_root_denied)
}

/** The weather's place: nothing is current until one is saved. */
class WeatherProvider(private val preferences: SharedPreferences) {
  /**
   * Null until a location is saved; each call wraps the saved value in a new Weather.
   */
  fun currentWeather() = preferences.getString(LOCATION, null)?.let { Weather(it) }

  inner class Weather(val location: String) {
    fun showLocationChooser(activity: Activity) {
      val input = EditText(activity)
      input.setText(location)
      // Only OK saves, and it saves the text as typed, even when empty; dismissing the dialog
      // keeps the old location.
      AlertDialog.Builder(activity).setMessage(R.string.location).setView(input)
        .setPositiveButton(android.R.string.ok) { _, _ -> preferences.edit().putString(LOCATION, input.text.toString()).apply() }
        .show()
    }
  }

  companion object {
    const val LOCATION = "dralalio.launcher.key.WEATHER_LOCATION"
  }
}

class SesameHelper(private val preferences: SharedPreferences) : SesameFrontend.IntegrationHelper {
  /**
   * Saves consent as true; apply writes it in the background.
   */
  override fun onIntegrationConsent() = preferences.edit().putBoolean(CONSENT, true).apply()

  companion object {
    const val CONSENT = "dralalio.launcher.key.SESAME_CONSENT"
  }
}
