/*
 * Starts loading an AppState, the default SharedPreferences and a DatabaseHolder in parallel on
 * the IO dispatcher as soon as a BootManager is constructed. finishOnMainThread then blocks until
 * all three are ready and wraps them in a LauncherContext. It resets and saves the layout,
 * refreshes shortcuts, preloads the database and runs the stored-version migrations. Finally a
 * stored boot state picks either OnboardingFlow or the boot coordinator.
 */
package dralalio.launcher.core

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import app.launcher.ui.HomeEvent
import common.AppDataRefresh
import common.DatabaseProvider
import common.OnboardingFlow
import dralalio.launcher.savesystem.AppState
import dralalio.launcher.util.DebugFlags
import dralalio.launcher.util.FeatureFlags
import dralalio.launcher.util.LegacyMigration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Delegating to MainScope makes the async loads in buildConfig children of this scope, while their
 * bodies run on Dispatchers.IO.
 */
class BootManager(context: Context) : CoroutineScope by MainScope() {
  /**
   * Only the application context reaches the background loads, so no Activity passed in is held by
   * them.
   */
  private val appContext = if (context is Application) context else context.applicationContext
  /**
   * Runs at construction, so loading overlaps whatever the caller does before finishOnMainThread.
   */
  private val pendingConfig = buildConfig(appContext)
  /**
   * runBlocking blocks whichever thread calls this until the pending config resolves; a failure in
   * any load is rethrown here.
   */
  fun finishOnMainThread(): LauncherContext = runBlocking {
    val config = pendingConfig.await()
    val launcherContext = LauncherContext(config)
    launcherContext.homeActivity().dispatchEvent(HomeEvent.CLEAR_WALLPAPER_OFFSETS)
    launcherContext.layoutManager().reset()
    launcherContext.layoutManager().save()
    launcherContext.shortcutManager().refresh()
    config.database.preload()
    migrate(launcherContext)
    // A stored boot state of 0, or an enabled feature flag, leads to OnboardingFlow; a state of 1
    // starts the boot coordinator instead.
    if (canSkipBootFlow(launcherContext)) {
      OnboardingFlow(launcherContext, FeatureFlags.isEnabled())
    } else {
      launcherContext.bootCoordinator().start()
      if (LegacyMigration(launcherContext).needsMigration()) {
        AppDataRefresh(launcherContext, AppDataRefresh.Kind.ALL_LABELS)
      }
    }
    launcherContext
  }
  private fun buildConfig(context: Context): PendingConfig {
    val settings = async(Dispatchers.IO) {
      AppState(context, this)
    }
    val sharedPreferences = async(Dispatchers.IO) {
      // Reading a value makes the preferences file load on the IO thread.
      PreferenceManager.getDefaultSharedPreferences(context)
        .also { it.getInt("dralalio.launcher.key.BOOT_STATE", 0) }
    }
    val database = async(Dispatchers.IO) {
      DatabaseHolder(DatabaseProvider.get(context))
    }
    return PendingConfig(
      context = context,
      settingsDeferred = settings,
      prefsDeferred = sharedPreferences,
      databaseDeferred = database
    )
  }
  /**
   * On a fresh install the key is 0, so 381 is written and migrate returns at once, skipping every
   * migration step.
   */
  private fun readVersionOrInit(launcherContext: LauncherContext): Int {
    var version = launcherContext.preferences.getInt("dralalio.launcher.key.VERSION_NAME", 0)
    if (version == 0) {
      version = 381
      val editor = launcherContext.preferences.edit()
      editor.putInt("dralalio.launcher.key.VERSION_NAME", version)
      editor.apply()
    }
    return version
  }
  private fun canSkipBootFlow(launcherContext: LauncherContext): Boolean {
    if (FeatureFlags.isEnabled()) return true
    val bootState = launcherContext.preferences.getInt("dralalio.launcher.key.BOOT_STATE", 0)
    // Any stored value other than 0 or 1 throws IllegalStateException through error().
    return when (bootState) {
      1 -> false
      0 -> true
      else -> error("Check failed.")
    }
  }
  private fun migrate(launcherContext: LauncherContext) {
    val oldVersion = readVersionOrInit(launcherContext)
    if (oldVersion == 381) return
    migrateVersion(launcherContext, oldVersion, 381)
  }
  /**
   * Steps are cumulative. For oldVersion 150, the blocks for ≤153, ≤157, ≤161, <290 and <340 run,
   * plus the migration task, but none of those for ≤140 or lower.
   */
  private fun migrateVersion(launcherContext: LauncherContext, oldVersion: Int, newVersion: Int) {
    val prefsEditor = launcherContext.preferences.edit()
    if (oldVersion <= 119) {
      prefsEditor.remove("dralalio.launcher.key.HIGH_USAGE_COUNT")
    }
    if (oldVersion <= 120) {
      launcherContext.storage().iconCache().clearAll().purge()
    }
    // Puts on one editor are last-write-wins. For versions ≤125, the ≤136 block below overwrites
    // BP_APP_SHORTCUTS_INITIALIZED back to false.
    if (oldVersion <= 125 &&
      !DebugFlags.enabled &&
      launcherContext.preferences.getBoolean("dralalio.launcher.key.N_SHORTCUTS_INITIALIZED", false)
    ) {
      prefsEditor.putBoolean("dralalio.launcher.key.BP_APP_SHORTCUTS_INITIALIZED", true)
      prefsEditor.putBoolean("dralalio.launcher.key.N_SHORTCUTS_INITIALIZED", false)
    }
    if (oldVersion <= 136) {
      prefsEditor.putBoolean("dralalio.launcher.key.BP_APP_SHORTCUTS_INITIALIZED", false)
      prefsEditor.putBoolean("dralalio.launcher.key.N_SHORTCUTS_INITIALIZED", false)
      AppDataRefresh(launcherContext, AppDataRefresh.Kind.APP_ICONS)
    }
    if (oldVersion <= 140) {
      prefsEditor.putBoolean("dralalio.launcher.key.N_SHORTCUTS_INITIALIZED", false)
    }
    if (oldVersion <= 153) {
      prefsEditor.putBoolean("dralalio.launcher.key.WEATHER_ALLOW_LEGACY", true)
    }
    if (oldVersion <= 157) {
      prefsEditor.remove("dralalio.launcher.key.CHANGELOG_VERSION_CODE")
      // The put after remove on the same editor wins, leaving 156 stored.
      prefsEditor.putInt("dralalio.launcher.key.CHANGELOG_VERSION_CODE", 157 - 1)
    }
    if (oldVersion <= 161) {
      prefsEditor.putBoolean("dralalio.launcher.key.NEW_YEAR_SPECIAL", true)
    }
    if (oldVersion < 290) {
      // Reads the committed preferences, not edits still pending on prefsEditor.
      if (launcherContext.preferences.getBoolean("dralalio.launcher.key.LIMIT_MOST_USED_APPS", false)) {
        prefsEditor.putBoolean("dralalio.launcher.key.SHOW_MOST_USED_APPS", false)
      }
      prefsEditor.remove("dralalio.launcher.key.LIMIT_MOST_USED_APPS")
    }
    if (oldVersion < 340) {
      AppDataRefresh(launcherContext, AppDataRefresh.Kind.APP_FLAGS)
    }
    // The version number is written only after the migration task finishes, so if it never
    // completes, the next start sees the old version and migrates again.
    launcherContext.launch {
      if (oldVersion < 381) {
        launcherContext.migrationTask().run()
      }
      prefsEditor.putInt("dralalio.launcher.key.VERSION_NAME", newVersion).apply()
    }
    // Applies the synchronous edits now, independent of the launched coroutine.
    prefsEditor.apply()
  }
  class PendingConfig(
    private val context: Context,
    private val settingsDeferred: Deferred<AppState>,
    private val prefsDeferred: Deferred<SharedPreferences>,
    private val databaseDeferred: Deferred<DatabaseHolder>
  ) {
    /**
     * The three loads already run concurrently, so the wait is that of the slowest one, whatever
     * the await order.
     */
    suspend fun await(): LauncherContext.PendingConfig {
      val prefs = prefsDeferred.await()
      val settings = settingsDeferred.await()
      val database = databaseDeferred.await()
      return LauncherContext.PendingConfig(
        context = context,
        preferences = prefs,
        appState = settings,
        database = database
      )
    }
  }
}
