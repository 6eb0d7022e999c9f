/*
 * Keeps the apps table in step with the PackageManager. DatabaseProvider opens a version-1
 * database whose apps table is keyed by package. AppDataRefresh walks the stored apps and, by
 * Kind, rewrites only the label, only the flags, or re-renders the icon, keeping the stored value
 * of the other field. Its companion lists the launchable packages and stores them one at a time.
 * OnboardingFlow stores the launchable packages.
 */
package common

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import dralalio.launcher.core.DatabaseHolder
import dralalio.launcher.core.LauncherContext

object DatabaseProvider {
  fun get(context: Context): SQLiteDatabase = object : SQLiteOpenHelper(context, "launcher.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) =
      db.execSQL("CREATE TABLE apps (package TEXT PRIMARY KEY, label TEXT, flags INTEGER NOT NULL)")

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
  }.writableDatabase
}

class AppDataRefresh(ctx: LauncherContext, kind: Kind) {
  enum class Kind { ALL_LABELS, APP_ICONS, APP_FLAGS }

  init {
    for (app in ctx.database.apps) {
      // A package the PackageManager no longer knows is skipped here, not deleted.
      val fresh = read(ctx.context, app.pkg) ?: continue
      when (kind) {
        Kind.ALL_LABELS -> ctx.database.put(app.pkg, fresh.label, app.flags)
        Kind.APP_FLAGS -> ctx.database.put(app.pkg, app.label, fresh.flags)
        Kind.APP_ICONS -> ctx.storage().iconCache().refresh(app.pkg)
      }
    }
  }

  companion object {
    /**
     * Disabled components match too, and distinct keeps one entry for a package that has several
     * launcher activities.
     */
    fun launchablePackages(context: Context) = context.packageManager.queryIntentActivities(
      Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), PackageManager.GET_DISABLED_COMPONENTS
    ).map { it.activityInfo.packageName }.distinct()

    fun store(ctx: LauncherContext, pkg: String) = read(ctx.context, pkg)?.let { ctx.database.put(pkg, it.label, it.flags) }

    /** The app's label and flags as the PackageManager has them; null once it is removed. */
    private fun read(context: Context, pkg: String) = try {
      val info = context.packageManager.getApplicationInfo(pkg, PackageManager.GET_DISABLED_COMPONENTS)
      // Only the enabled state reaches the flags: 0 when the app is enabled, DISABLED when it is
      // not.
      val flags = if (info.enabled) 0 else DatabaseHolder.DISABLED
      DatabaseHolder.App(pkg, context.packageManager.getApplicationLabel(info).toString(), flags)
    } catch (e: PackageManager.NameNotFoundException) {
      null
    }
  }
}

/** The first boot: stores the launchable apps and, unless [forced], saves BOOT_STATE 1. */
class OnboardingFlow(ctx: LauncherContext, forced: Boolean) {
  init {
    AppDataRefresh.launchablePackages(ctx.context).forEach { AppDataRefresh.store(ctx, it) }
    if (!forced) ctx.preferences.edit().putInt("dralalio.launcher.key.BOOT_STATE", 1).apply()
  }
}
