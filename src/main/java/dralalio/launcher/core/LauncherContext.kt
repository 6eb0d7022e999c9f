/*
 * Builds the launcher's shared services from a PendingConfig, inside one coroutine scope on the
 * main dispatcher. Fields are created in declaration order, and most take the context or the
 * wrapped preferences. LayoutManager keeps the home order as a comma-joined preference, and
 * IconCache renders icons to memory and PNG files. BootCoordinator adds or deletes stored apps to
 * match the launchable ones.
 */
package dralalio.launcher.core

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.LauncherApps
import android.content.pm.LauncherApps.ShortcutQuery
import android.content.pm.ShortcutInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.os.Build
import android.os.Process
import app.launcher.ui.HomeEventViewModel
import app.launcher.ui.WidgetManager
import common.AppDataRefresh
import dralalio.launcher.savesystem.AppState
import dralalio.launcher.ui.HsiComponent
import dralalio.launcher.ui.PopupController
import dralalio.launcher.ui.ShortcutConfigurator
import dralalio.launcher.ui.WallpaperTapper
import dralalio.launcher.util.AccessibilityDialogs
import dralalio.launcher.util.SesameHelper
import dralalio.launcher.util.WeatherProvider
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** The booted launcher; a block launched in it from the main thread runs at once. */
class LauncherContext(config: PendingConfig) :
  CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate) {
  class PendingConfig(
    val context: Context,
    val preferences: SharedPreferences,
    val appState: AppState,
    val database: DatabaseHolder
  )

  val context = config.context
  /**
   * Later fields take this wrapper, which passes every call through to the raw preferences.
   */
  val preferences = Preferences(config.preferences)
  val settings = config.appState
  val database = config.database
  val windowMetrics = WindowMetrics(context)
  val popupController = PopupController(context)
  val wallpaperManager = WallpaperTapper(context)
  val sesameHelper = SesameHelper(preferences)
  val weatherProvider = WeatherProvider(preferences)
  val shortcutConfigurator = ShortcutConfigurator()
  val hsiComponent = HsiComponent()
  val accessibilityDialogs = AccessibilityDialogs()
  /**
   * Gets this before the fields below it are set; it only stores the reference.
   */
  val widgetManager = WidgetManager(this)
  private val viewModel = HomeEventViewModel()
  private val layout = LayoutManager(preferences)
  private val shortcuts = ShortcutManager(context)
  private val storage = Storage(context)

  fun homeActivity() = viewModel

  fun layoutManager() = layout

  fun shortcutManager() = shortcuts

  fun storage() = storage

  fun bootCoordinator() = BootCoordinator(this)

  /**
   * Labels are rewritten first, then flags. The second pass re-reads the table, since any put in
   * the first pass dropped the cache.
   */
  fun migrationTask() = Runnable {
    AppDataRefresh(this, AppDataRefresh.Kind.ALL_LABELS)
    AppDataRefresh(this, AppDataRefresh.Kind.APP_FLAGS)
  }
}

class Preferences(private val prefs: SharedPreferences) : SharedPreferences by prefs {
  /**
   * Reads every entry and drops the map, so any wait for the file to load happens here.
   */
  fun load() {
    prefs.all
  }
}

/**
 * Sizes on screen, read fresh from the display metrics on each call. Example for computeY: a
 * height of 2000 and density 2 give a margin of 32. Then y 1990 with height 200 gives 1890, which
 * is capped at 2000 minus 32 minus 200, that is 1768, and then floored at 32, so the result is
 * 1768.
 */
class WindowMetrics(private val context: Context) {
  private val margin get() = (16 * context.resources.displayMetrics.density).toInt()
  private val screenHeight get() = context.resources.displayMetrics.heightPixels

  fun maxHeight() = screenHeight - 2 * margin

  /** The top of a dialog of [height] centred on [y], moved to stay on screen. */
  fun computeY(y: Int, height: Int) = (y - height / 2).coerceAtMost(screenHeight - margin - height).coerceAtLeast(margin)
}

/** The home order of the packages; [reset] drops moves that were not saved. */
class LayoutManager(private val preferences: SharedPreferences) {
  /**
   * Empty until reset runs. sort ranks apps by their index, with -1 as the largest UInt. With
   * order [b, a], apps a, c, b sort to b, a, c. With an empty order all ranks tie, and the stable
   * sort keeps the input order.
   */
  var order = emptyList<String>()

  fun reset() {
    order = preferences.getString(ORDER, "")!!.split(',')
  }

  fun save() = preferences.edit().putString(ORDER, order.joinToString(",")).apply()

  /** [apps] in the home order; -1, for an app not in it, is the largest as a UInt. */
  fun sort(apps: List<DatabaseHolder.App>) = apps.sortedBy { order.indexOf(it.pkg).toUInt() }

  private companion object {
    const val ORDER = "dralalio.launcher.key.HOME_ORDER"
  }
}

class ShortcutManager(private val context: Context) {
  var shortcuts = emptyList<ShortcutInfo>()

  fun refresh() {
    val apps = context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps
    if (Build.VERSION.SDK_INT < 25 || !apps.hasShortcutHostPermission()) return
    val query = ShortcutQuery().setQueryFlags(
      ShortcutQuery.FLAG_MATCH_DYNAMIC or ShortcutQuery.FLAG_MATCH_MANIFEST or ShortcutQuery.FLAG_MATCH_PINNED
    )
    shortcuts = apps.getShortcuts(query, Process.myUserHandle()).orEmpty()
  }
}

class Storage(context: Context) {
  private val icons = IconCache(context)

  fun iconCache() = icons
}

/** App icons, kept in memory and as PNG files under the cache dir. */
class IconCache(private val context: Context) {
  private val dir = File(context.cacheDir, "icons")
  private val memory = HashMap<String, Bitmap>()

  /**
   * Memory first, then the PNG file, then a fresh render; decodeFile gives null for a missing or
   * unreadable file.
   */
  fun get(pkg: String) = memory.getOrPut(pkg) { BitmapFactory.decodeFile(file(pkg).path) ?: render(pkg) }

  fun refresh(pkg: String) {
    memory[pkg] = render(pkg)
  }

  /** Empties the memory; [purge] then deletes the files. */
  fun clearAll() = apply { memory.clear() }

  /**
   * Deletes only the files, not the memory. listFiles is null when the dir is missing, so then
   * nothing runs.
   */
  fun purge() = dir.listFiles()?.forEach { it.delete() }

  private fun file(pkg: String) = File(dir, "$pkg.png")

  private fun render(pkg: String): Bitmap {
    // A 48dp square: at density 2 the bitmap is 96 by 96 pixels.
    val size = (48 * context.resources.displayMetrics.density).toInt()
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val icon = context.packageManager.run { getApplicationIcon(getApplicationInfo(pkg, 0)) }
    icon.setBounds(0, 0, size, size)
    icon.draw(Canvas(bitmap))
    dir.mkdirs()
    file(pkg).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return bitmap
  }
}

class BootCoordinator(private val ctx: LauncherContext) {
  fun start() {
    // Adds packages that became launchable and deletes stored ones that are no longer launchable.
    // stored is read once, so the deletes use the list from before the adds.
    val installed = AppDataRefresh.launchablePackages(ctx.context)
    val stored = ctx.database.apps.map { it.pkg }
    (installed - stored).forEach { AppDataRefresh.store(ctx, it) }
    (stored - installed).forEach { ctx.database.delete(it) }
  }
}
