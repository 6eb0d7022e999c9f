/*
 * Caches the apps table in memory. apps returns the cached list or queries the table ordered by
 * label, and each put or delete drops the cache so the next read queries again.
 */
package dralalio.launcher.core

import android.database.sqlite.SQLiteDatabase

/** The stored apps, read into memory by [preload] and again on the first use after a write. */
class DatabaseHolder(private val db: SQLiteDatabase) {
  class App(val pkg: String, val label: String?, val flags: Int)

  private var loaded: List<App>? = null

  val apps get() = loaded ?: preload()

  fun preload() = db.rawQuery("SELECT package, label, flags FROM apps ORDER BY label", null).use { c ->
    List(c.count) {
      // The cursor starts before the first row, so one moveToNext per element reads the rows in
      // order.
      c.moveToNext()
      App(c.getString(0), c.getString(1), c.getInt(2))
    }
  }.also { loaded = it }

  fun put(pkg: String, label: String?, flags: Int) {
    db.execSQL("INSERT OR REPLACE INTO apps VALUES (?, ?, ?)", arrayOf(pkg, label, flags))
    loaded = null
  }

  fun delete(pkg: String) {
    db.execSQL("DELETE FROM apps WHERE package = ?", arrayOf(pkg))
    loaded = null
  }

  companion object {
    const val DISABLED = 1
  }
}
