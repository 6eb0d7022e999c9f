/*
 * Helpers that register fake apps with Robolectric's package manager, restart the launcher and
 * open its home screen, then read the labels it lists; start() chains them and prints the result.
 * Apps must be installed before reboot() so that boot sees them, and openHome() comes last because
 * it builds a fresh HomeActivity.
 */
package dralalio.launcher

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.ui.HomeActivity
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the launcher with two sample apps and prints what the home shows. */
@RunWith(RobolectricTestRunner::class)
class StartLauncher {
  @Test
  fun start() {
    install("com.example.notes", "Notes")
    install("com.example.camera", "Camera")
    reboot()
    val home = openHome()
    println("Home apps: " + home.labels().joinToString(", "))
    val prompt = home.findViewById<TextView>(R.id.prompt)
    println("Prompt: " + if (prompt.visibility == View.VISIBLE) prompt.text else "none")
  }
}

/**
 * The cast throws unless the running application is a LauncherApp.
 */
val app get() = RuntimeEnvironment.getApplication() as LauncherApp

/**
 * Registers pkg with a main activity named pkg.Main that matches ACTION_MAIN with
 * CATEGORY_LAUNCHER, which is what makes it count as a launchable app; enabled goes into
 * ApplicationInfo.enabled.
 */
fun install(pkg: String, label: String, enabled: Boolean = true) {
  val info = PackageInfo()
  info.packageName = pkg
  info.applicationInfo = ApplicationInfo().also {
    it.packageName = pkg
    it.nonLocalizedLabel = label
    it.enabled = enabled
  }
  val pm = shadowOf(app.packageManager)
  pm.installPackage(info)
  val main = ComponentName(pkg, "$pkg.Main")
  // The activity is added before its filter because Robolectric's addIntentFilterForActivity
  // rejects a component it does not know.
  pm.addActivityIfNotPresent(main)
  pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
}

/** Boots the launcher again, as the next start of its process does. */
fun reboot() = app.onCreate()

/**
 * setup() drives the activity through create, start, resume and visible, so its views exist when
 * this returns.
 */
fun openHome(): HomeActivity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

/**
 * Runs main-looper tasks that fall due within two seconds of fake time, for work posted with a
 * delay.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

/**
 * Reads only the RecyclerView's attached child views, so rows not laid out are not listed; each
 * child must be a TextView or the cast throws.
 */
fun HomeActivity.labels() = findViewById<RecyclerView>(R.id.apps).run {
  (0 until childCount).map { (getChildAt(it) as TextView).text.toString() }
}
