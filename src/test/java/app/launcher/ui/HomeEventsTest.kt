/*
 * Robolectric tests that drive the home screen through the view model's events. They check the
 * effects a user would meet: started intents, dialogs, window flags, saved preferences and list
 * rows. Each test installs packages, reboots the launcher, opens a HomeActivity and then sends
 * events. send returns the next started intent and consumes it, dialog returns the latest
 * AlertDialog, and idle runs posted main-thread work.
 */
package app.launcher.ui

import android.Manifest
import android.app.AlertDialog
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Paint
import android.graphics.Point
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.launcher.ui.HomeEvent.*
import dralalio.launcher.*
import dralalio.launcher.stream.NiagaraStreamActivity
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.util.SesameHelper
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.WeatherProvider
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HomeEventsTest {
  private lateinit var home: HomeActivity
  /**
   * Getters, so each use reads the launcher context that is current after the last reboot.
   */
  private val vm get() = app.launcherContext.homeActivity()
  private val list get() = home.findViewById<RecyclerView>(R.id.apps)
  private val prefs get() = app.launcherContext.preferences

  private fun start(vararg labels: String) {
    // Each label becomes a package; for example, Alpha gives com.example.alpha.
    labels.forEach { install("com.example.${it.lowercase()}", it) }
    reboot()
    home = openHome()
  }

  private fun send(event: HomeEvent, arg: Any? = null): Intent? {
    vm.dispatchEvent(event, arg)
    return shadowOf(home).nextStartedActivity
  }

  /**
   * Child i of the list, which is position i only while the list sits at the top.
   */
  private fun row(i: Int) = list.getChildAt(i) as TextView

  /**
   * The latest AlertDialog shown in this test, which may predate the event if the event opened
   * none.
   */
  private fun dialog(event: HomeEvent): AlertDialog? = send(event).let { ShadowAlertDialog.getLatestAlertDialog() }

  /** The dialog hands the click on through the main looper. */
  private fun clickPositive(dialog: AlertDialog) {
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    idle()
  }

  /**
   * Idles so that work posted to the main looper while the widget is created gets to run.
   */
  private fun widget() = send(CREATE_OR_UPDATE_WIDGET).also { idle() }

  @Test
  fun homeIsBoundToTheBootedLauncherAndShowsPrompts() {
    start()
    assertSame(app.launcherContext, home.component)
    // Every event gets the same prompt argument, yet each must leave its own text in the prompt
    // view.
    val prompts = listOf(UPDATE_INFO_HSI, UPDATE_INFO_HSI_SESAME_PERMISSION_PROMPT, UPDATE_INFO_HSI_SESAME_PRO_PROMOTION)
      .map { send(it, LauncherPrompt.NEW_YEAR).let { home.findViewById<TextView>(R.id.prompt).text } }
    assertEquals(listOf("Happy new year!", "Allow Sesame search", "Sesame search comes with pro"), prompts)
  }

  @Test
  fun scrolling() {
    // Thirty apps, so a scroll to row 29 has room to move the list.
    start(*Array(30) { "App$it" })
    for (event in listOf(SCROLL_TO_TOP, SMOOTH_SCROLL_TO_TOP, SCROLL_CANCEL, SCROLL_RECYCLER_VIEW_CANCEL)) {
      list.smoothScrollToPosition(29)
      // Each of the four events, sent while the smooth scroll runs, must leave App0 as the first
      // child once the looper idles.
      vm.sendEvent(event)
      idle()
      assertEquals("App0", row(0).text)
    }
  }

  @Test
  fun longPressDragsAnAppAndTheDropSavesTheOrder() {
    start("Alpha", "Beta", "Gamma")
    val x = row(0).width / 2f
    // 1.6 row heights is inside the second row, so the drop puts Alpha below Beta.
    val y = row(0).height * 1.6f
    // The down reaches the list before the long click, which gives ItemTouchHelper a start point.
    list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1f, 0))
    row(0).performLongClick()
    // The first move only takes the touch from the row.
    for (action in listOf(MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)) {
      list.dispatchTouchEvent(MotionEvent.obtain(0, 10, action, x, y, 0))
    }
    idle()
    // saveOrder stored all four packages, the launcher's own included, so after the reboot the
    // rows follow that saved order.
    reboot()
    assertEquals(listOf("Beta", "Alpha", "Gamma", "Launcher"), openHome().labels())
  }

  @Test
  fun eventsThatStartAnotherScreen() {
    start("Alpha")
    assertEquals(Settings.ACTION_HOME_SETTINGS, send(LAUNCH_SETTINGS)!!.action)
    assertEquals("market://details?id=dralalio.launcher", send(LAUNCH_PRO_UPGRADE)!!.dataString)
    // The long press sets the popup's item, which SCROLL_TO_ITEM_INFO then opens as a package URI.
    row(0).performLongClick()
    assertEquals("package:com.example.alpha", send(SCROLL_TO_ITEM_INFO)!!.dataString)
    val maker = ComponentName("com.example.alpha", "Maker")
    val config = send(CONFIGURE_SHORTCUT, ShortcutConfig(maker))!!
    assertEquals(Intent.ACTION_CREATE_SHORTCUT to maker, config.action to config.component)
    assertEquals(NiagaraStreamActivity::class.java.name, send(LAUNCH_STREAM)!!.component!!.className)
    assertEquals(R.anim.slide_in_bottom, shadowOf(home).pendingTransitionEnterAnimationResourceId)
    send(LAUNCHER_LOCATION_PERMISSION_REQUEST)
    assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(home).lastRequestedPermission.requestedPermissions[0])
  }

  @Test
  fun eventsThatChangeTheHome() {
    start()
    send(TAP_ON_WALLPAPER, Point(3, 4))
    val tap = shadowOf(WallpaperManager.getInstance(home)).wallpaperCommandRecords.single()
    assertEquals(listOf(WallpaperManager.COMMAND_TAP, 3, 4), listOf(tap.action, tap.x, tap.y))
    send(HIDE_STATUSBAR)
    assertEquals(FLAG_FULLSCREEN, home.window.attributes.flags and FLAG_FULLSCREEN)
    send(PEEK_STATUSBAR)
    assertEquals(0, home.window.attributes.flags and FLAG_FULLSCREEN)
    // The parent's shadow records requestDisallowInterceptTouchEvent, which
    // setTouchInterceptionBlocked calls.
    val parent = shadowOf(list.parent as ViewGroup)
    send(BLOCK_TOUCH_INTERCEPTION)
    assertTrue(vm.isTouchInterceptionBlocked() && parent.disallowInterceptTouchEvent)
    send(ALLOW_TOUCH_INTERCEPTION)
    assertFalse(vm.isTouchInterceptionBlocked() || parent.disallowInterceptTouchEvent)
    send(MAKE_SCREENSHOT)
    assertTrue(home.filesDir.listFiles()!!.single { it.name.startsWith("screenshot") }.length() > 0)
    send(INSERT_SMART_REPLY, "On my way")
    // A second INSERT_SMART_REPLY without text must leave the field unchanged.
    send(INSERT_SMART_REPLY)
    assertEquals("On my way", home.findViewById<EditText>(R.id.reply).text.toString())
    // An event with no handling must throw SwitchCaseException straight out of send.
    assertThrows(SwitchCaseException::class.java) { send(OPEN_RENAME_ACTIVITY) }
  }

  @Test
  fun queuedEventsListenersAndRecreate() {
    // Created but not started, so the two events sent below must wait for start.
    val controller = Robolectric.buildActivity(HomeActivity::class.java).create()
    var told = 0
    val listener = object : ScrollCallbacks.ScrollListener {
      override fun onScrollToTopRequested() {
        told++
      }
    }
    // told must end at 1, although the listener is added twice and two events are sent before
    // start. After removal, notifyListeners must reach nobody.
    vm.addListener(listener)
    vm.addListener(listener)
    vm.sendEvent(SMOOTH_SCROLL_TO_TOP)
    vm.sendEvent(SMOOTH_SCROLL_TO_TOP)
    controller.start()
    vm.removeListener(listener)
    vm.notifyListeners()
    assertEquals(1, told)
    vm.dispatchEvent(LAUNCH_SETTINGS)
    val old = controller.get()
    vm.requestRecreateActivity()
    idle()
    assertTrue(old.isDestroyed && controller.get() !== old)
    // The settings started once: the recreated home got no replay.
    assertNotNull(shadowOf(old).nextStartedActivity)
    assertNull(shadowOf(old).nextStartedActivity)
  }

  @Test
  fun aDisabledAppIsGreyed() {
    // Installed disabled before start, so it is stored with the DISABLED flag.
    install("com.example.off", "Off", enabled = false)
    start("On")
    // Reads the drawable's private paint by reflection to get its colour filter.
    val paint = GrayscaleBitmapDrawable::class.java.getDeclaredField("paint").apply { isAccessible = true }
    // Rows 1 and 2 are Off and On; row 0 is the launcher's own entry.
    val filters = (1..2).map { (paint.get(row(it).compoundDrawablesRelative[0]) as Paint).colorFilter }
    assertEquals(listOf("Launcher", "Off", "On"), home.labels())
    assertTrue(filters[0] != null && filters[1] == null)
  }

  @Test
  fun eachDialogShowsItsTextAndItsPositiveButtonOpensItsSettings() {
    start()
    val listener = Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS
    val accessibility = Settings.ACTION_ACCESSIBILITY_SETTINGS
    val dialogs = listOf(
      Triple(SHOW_ADD_TO_FAVORITES_NO_FAVORITES_DIALOG, R.string.no_favorites, null),
      Triple(SHOW_ADD_TO_FAVORITES_TOO_MANY_FAVORITES_DIALOG, R.string.too_many_favorites, null),
      Triple(LAUNCH_CHANGELOG, R.string.changelog, null),
      Triple(SHOW_LONG_PRESS_DIALOG, R.string.long_press, null),
      Triple(SHOW_EDIT_ICON_OR_NAME_DIALOG, R.string.edit_icon_or_name, null),
      Triple(LAUNCH_NOTIFICATION_ACCESS_DIALOG, R.string.notification_access, listener),
      Triple(SHOW_NOTIFICATIONS_BROKEN_DIALOG, R.string.notifications_broken, listener),
      Triple(SHOW_NOTIFICATION_DOTS_DIALOG, R.string.notification_dots, null),
      Triple(SHOW_ACCESSIBILITY_SERVICE_BROKEN_DIALOG, R.string.accessibility_broken, accessibility),
      Triple(SHOW_ACCESSIBILITY_SERVICE_PERMISSION_DIALOG, R.string.accessibility_permission, accessibility),
      Triple(SHOW_LOCK_SCREEN_ROOT_DENIED_DIALOG, R.string.lock_screen_root_denied, null)
    )
    // Each event must show its text and, on OK, start its settings action or nothing.
    for ((event, text, settings) in dialogs) {
      val dialog = dialog(event)!!
      assertEquals(home.getString(text), shadowOf(dialog).message)
      clickPositive(dialog)
      // nextStartedActivity consumes the intent, so each pass sees only the start from its own
      // dialog.
      assertEquals(settings, shadowOf(home).nextStartedActivity?.action)
    }
    assertEquals(381, prefs.getInt("dralalio.launcher.key.CHANGELOG_VERSION_CODE", 0))
  }

  @Test
  fun theLocationChooserShowsOnceALocationIsSavedAndSavesAnother() {
    start()
    assertNull(dialog(OPEN_LOCATION_CHOOSER))
    // commit writes at once, before the next event reads the value.
    prefs.edit().putString(WeatherProvider.LOCATION, "Oslo").commit()
    val dialog = dialog(OPEN_LOCATION_CHOOSER)!!
    (shadowOf(dialog).view as EditText).setText("Bergen")
    clickPositive(dialog)
    assertEquals("Bergen", prefs.getString(WeatherProvider.LOCATION, null))
  }

  @Test
  fun sesameConsentIsSavedOnlyByThePositiveButton() {
    start()
    // Negative first: consent must still be false on the second pass, and only the positive click
    // sets it.
    for (button in listOf(R.id.button_negative, R.id.button_positive)) {
      assertFalse(prefs.getBoolean(SesameHelper.CONSENT, false))
      send(LAUNCH_SESAME_DIALOG)
      val dialog = ShadowDialog.getLatestDialog()
      dialog.findViewById<View>(button).performClick()
      assertFalse(dialog.isShowing)
    }
    assertTrue(prefs.getBoolean(SesameHelper.CONSENT, false))
  }

  @Test
  fun theWidgetShowsAndSavesTheSetting() {
    start()
    // Setting 1 first makes the new widget's switch start checked.
    app.launcherContext.settings.setFillScreen(1)
    widget()
    widget()
    assertEquals(2, home.container.childCount)
    assertTrue(home.findViewById<CompoundButton>(R.id.fill_screen_switch).isChecked)
    val row = home.findViewById<View>(R.id.fill_screen_container)
    // Each click flips the saved value, from 1 to 0 and back to 1, and that 1 must survive the
    // reboot.
    row.performClick()
    assertEquals(0, app.launcherContext.settings.fillScreenValue)
    row.performClick()
    reboot()
    assertEquals(1, app.launcherContext.settings.fillScreenValue)
  }

  @Test
  fun aTapOnTheScrimOrALongDragDismissesIt() {
    start()
    widget()
    // A click on the scrim dismisses the widget, leaving one child after idling.
    home.findViewById<View>(R.id.dismiss_view).performClick()
    idle()
    assertEquals(1, home.container.childCount)
    widget()
    val dialog = home.findViewById<View>(R.id.dialog)
    val x = dialog.x + dialog.width / 2
    val y = dialog.y + dialog.height / 2
    // Down, then moves, the first of which only takes the touch from the dialog, then up.
    for ((action, dy) in listOf(0 to 0, 2 to 300, 2 to 300, 1 to 300)) {
      home.findViewById<View>(R.id.elastic_drag_layout).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y + dy, 0))
    }
    idle()
    assertEquals(1, home.container.childCount)
  }

  @Test
  fun computeYKeepsADialogNearTheBottomOnScreen() {
    val bottom = app.resources.displayMetrics.heightPixels
    // y is 10 pixels above the bottom with a height of 200; the dialog's bottom edge must stay on
    // screen.
    assertTrue(app.launcherContext.windowMetrics.computeY(bottom - 10, 200) + 200 <= bottom)
  }
}
