/*
 * Boots the launcher against prepared preferences, installed packages and cache files, then checks
 * what boot wrote: the saved version and boot state, the stored apps with their labels, preference
 * migrations from older saved versions and removal of cached icons. Each test sets its state
 * first, calls reboot(), which reruns LauncherApp.onCreate, and then reads preferences and the app
 * database through app.launcherContext.
 */
package dralalio.launcher.core

import dralalio.launcher.*
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BootTest {
  private val prefs get() = app.launcherContext.preferences

  /**
   * Every preference key the tests touch carries this prefix, added through key().
   */
  private fun key(name: String) = "dralalio.launcher.key.$name"

  private fun labels() = app.launcherContext.database.apps.associate { it.pkg to it.label }

  @Test
  fun firstBootSavesTheVersionAndStoresTheApps() {
    prefs.edit().clear().commit()
    install("com.example.notes", "Notes")
    reboot()
    // Keys containing ORDER are dropped before comparing, so only the version and boot state must
    // match exactly.
    assertEquals(mapOf(key("VERSION_NAME") to 381, key("BOOT_STATE") to 1), prefs.all.filterKeys { "ORDER" !in it })
    // The launcher's own package is stored too, under the label Launcher.
    assertEquals(mapOf("com.example.notes" to "Notes", app.packageName to "Launcher"), labels())
  }

  @Test
  fun laterBootAddsAndDropsAppsAndFillsLabels() {
    install("com.example.notes", "Notes")
    install("com.example.camera", "Camera")
    // A null label for an installed app and a stored app that is not installed let the test show
    // that boot fills in the label and drops the absent package.
    app.launcherContext.database.put("com.example.camera", null, 0)
    app.launcherContext.database.put("com.example.gone", "Gone", 0)
    reboot()
    assertEquals(mapOf("com.example.notes" to "Notes", "com.example.camera" to "Camera", app.packageName to "Launcher"), labels())
  }

  /**
   * A stored BOOT_STATE of 2 must make boot throw IllegalStateException.
   */
  @Test(expected = IllegalStateException::class)
  fun unknownBootStateFails() {
    prefs.edit().putInt(key("BOOT_STATE"), 2).commit()
    reboot()
  }

  @Test
  fun updateFrom150MigratesThePreferencesOnce() {
    prefs.edit().clear().putInt(key("VERSION_NAME"), 150).putInt(key("BOOT_STATE"), 1).putInt(key("HIGH_USAGE_COUNT"), 5)
      .putBoolean(key("N_SHORTCUTS_INITIALIZED"), true).putBoolean(key("LIMIT_MOST_USED_APPS"), true).commit()
    reboot()
    val expected = mapOf(
      "VERSION_NAME" to 381, "BOOT_STATE" to 1, "HIGH_USAGE_COUNT" to 5, "N_SHORTCUTS_INITIALIZED" to true,
      "WEATHER_ALLOW_LEGACY" to true, "CHANGELOG_VERSION_CODE" to 156, "NEW_YEAR_SPECIAL" to true,
      "SHOW_MOST_USED_APPS" to false
    )
    // LIMIT_MOST_USED_APPS must be gone, SHOW_MOST_USED_APPS false and three unset keys present,
    // while HIGH_USAGE_COUNT and N_SHORTCUTS_INITIALIZED keep their values.
    assertEquals(expected.mapKeys { key(it.key) }, prefs.all.filterKeys { "ORDER" !in it })
    // After VERSION_NAME reaches 381, a second boot must leave this changed value alone, which
    // shows the migration ran only once.
    prefs.edit().putInt(key("CHANGELOG_VERSION_CODE"), 381).commit()
    reboot()
    assertEquals(381, prefs.getInt(key("CHANGELOG_VERSION_CODE"), 0))
  }

  @Test
  fun updateFrom120PurgesTheCachedIcons() {
    // The file under cacheDir/icons stands for a cached icon that boot must delete when the saved
    // version is 120.
    val stale = File(app.cacheDir, "icons/com.example.gone.png")
    stale.parentFile!!.mkdirs()
    stale.writeText("png")
    prefs.edit().putInt(key("VERSION_NAME"), 120).commit()
    reboot()
    assertFalse(stale.exists())
  }
}
