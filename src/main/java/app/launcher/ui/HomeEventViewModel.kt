/*
 * Routes home-screen events to the HomeActivity given to bind, through two channels. dispatchEvent
 * stores one optional argument in pendingArg and posts the event to an EventDispatcher. sendEvent
 * adds the event, with no argument, to a LiveData-held set that is delivered to the activity's
 * observer. Both channels end in handleEvent, which turns each event into a call on the activity
 * or its component. The class also holds LiveData flags for recreation and touch interception, and
 * a list of scroll listeners notified on demand.
 */
package app.launcher.ui

import android.content.Intent
import android.graphics.Point
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.notification.NotificationDialogs
import dralalio.launcher.stream.NiagaraStreamActivity
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.util.DialogHelper
import dralalio.launcher.util.EventDispatcher
import dralalio.launcher.util.LocationPermissions
import dralalio.launcher.util.ScreenshotTaker
import dralalio.launcher.util.SwitchCaseException
import java.util.LinkedHashSet
import ninja.sesame.lib.bridge.v1.SesameFrontend

/**
 * Queues and dispatches [HomeEvent]s so that they are handled by the [HomeActivity] passed to [bind].
 */
class HomeEventViewModel {
    /**
     * Carries events posted by dispatchEvent; its observer is the only reader of pendingArg.
     */
    private val eventDispatcher = EventDispatcher()
    /**
     * Queue for sendEvent. Being a LinkedHashSet, it handles each queued event once, in the order
     * first added, so two SCROLL_TO_TOP sends before delivery cause one scrollToTop call.
     */
    private val pendingEvents = MutableLiveData<LinkedHashSet<HomeEvent>>(LinkedHashSet(2))

    /**
     * Has no initial value, so reads return null until setRecreateRequested is called.
     */
    private val recreateRequested = MutableLiveData<Boolean>()
    /**
     * Starts at false, so isTouchInterceptionBlocked returns false before any set call.
     */
    private val touchInterceptionBlocked = MutableLiveData(false)

    /**
     * The optional argument of the last [dispatchEvent] call that is passed to
     * [HomeActivity] via the [eventDispatcher].
     *
     * The biggest drawback here is to accidentally overwrite an existing value when passing/handling
     * more than a single argument at once. It's important to ensure during implementation that
     * setting an argument and dispatching the associated event cannot be accidentally interrupted
     * by another event dispatch that passes another argument.
     */
    private var pendingArg: Any? = null

    /** Registered scroll listeners, which should get notified in [notifyListeners]. */
    private val listeners = mutableListOf<ScrollCallbacks.ScrollListener>()

    /**
     * Must be called before events can be handled, because both channels reach handleEvent only
     * through the observers registered here with the activity as lifecycle owner.
     */
    fun bind(activity: HomeActivity) {
        eventDispatcher.observe(activity) {
            handleEvent(activity, it, pendingArg)
            // Cleared after handling so a later event posted without an argument does not receive
            // this one.
            pendingArg = null
        }
        // LiveData delivers the current set when the activity becomes active, so events sent while
        // it was inactive are handled then. Events from this channel always get a null argument,
        // which makes the argument-checking branches do nothing.
        pendingEvents.observe(activity) { events ->
            events.forEach { handleEvent(activity, it, null) }
            // The same set instance stays in the LiveData, so clearing it here empties the queue
            // and stops the events from being handled again on the next delivery.
            events.clear()
        }
    }

    fun dispatchEvent(event: HomeEvent, arg: Any? = null) {
        // The argument is stored before the post because the dispatcher's observer reads
        // pendingArg, not a value carried with the event.
        pendingArg = arg
        eventDispatcher.post(event)
    }

    fun sendEvent(event: HomeEvent) {
        pendingEvents.value?.add(event)
        // Setting the same set back into the LiveData notifies its observers. Adding to the set
        // alone does not notify them. MutableLiveData.setValue must run on the main thread.
        pendingEvents.value = pendingEvents.value
    }

    fun isTouchInterceptionBlocked(): Boolean {
        // A null value is read as not blocked.
        return touchInterceptionBlocked.value ?: false
    }

    /**
     * Branches that need an argument first check its runtime type and silently do nothing when it
     * is missing or of another type.
     */
    private fun handleEvent(activity: HomeActivity, event: HomeEvent, arg: Any?) {
        when (event) {
            HomeEvent.SCROLL_TO_TOP -> activity.homeController.scrollToTop()
            HomeEvent.START_DRAG -> {
                if (arg is RecyclerView.ViewHolder) {
                    activity.homeController.startDrag(arg)
                }
            }
            HomeEvent.BLOCK_TOUCH_INTERCEPTION -> activity.homeController.setTouchInterceptionBlocked(true)
            HomeEvent.ALLOW_TOUCH_INTERCEPTION -> activity.homeController.setTouchInterceptionBlocked(false)
            HomeEvent.LAUNCH_SETTINGS -> activity.openSettings()
            HomeEvent.SMOOTH_SCROLL_TO_TOP -> activity.scrollCallbacks.smoothScrollToTop()
            HomeEvent.SCROLL_CANCEL -> activity.scrollCallbacks.cancelScroll(false)
            HomeEvent.SCROLL_RECYCLER_VIEW_CANCEL -> activity.scrollCallbacks.cancelRecyclerViewScroll()
            HomeEvent.SHOW_ADD_TO_FAVORITES_NO_FAVORITES_DIALOG -> {
                DialogHelper.showNoFavoritesDialog(component = activity.component, context = activity)
            }
            HomeEvent.SHOW_ADD_TO_FAVORITES_TOO_MANY_FAVORITES_DIALOG -> {
                DialogHelper.showTooManyFavoritesDialog(component = activity.component, context = activity)
            }
            HomeEvent.LAUNCH_NOTIFICATION_ACCESS_DIALOG -> {
                NotificationDialogs.showNotificationAccessDialog(
                    context = activity.component.context,
                    component = activity.component,
                    wallpaperContext = activity
                )
            }
            HomeEvent.SCROLL_TO_ITEM_INFO -> activity.component.popupController.showItemInfo(activity.scrollCallbacks)
            HomeEvent.LAUNCHER_LOCATION_PERMISSION_REQUEST -> {
                LocationPermissions.requestLocationPermission(activity)
            }
            HomeEvent.SHOW_NOTIFICATION_DOTS_DIALOG -> {
                NotificationDialogs.showNotificationDotsDialog(
                    context = activity.component.context,
                    component = activity.component,
                    wallpaperContext = activity
                )
            }
            HomeEvent.LAUNCH_CHANGELOG -> DialogHelper.showChangelog(component = activity.component, context = activity)
            HomeEvent.TAP_ON_WALLPAPER -> {
                if (arg is Point) {
                    // windowToken is null until the activity's window is attached, and the tap is
                    // then dropped.
                    activity.windowToken
                        ?.let {
                            activity.component.wallpaperManager.onWallpaperTap(it, arg)
                        }
                }
            }
            HomeEvent.PEEK_STATUSBAR -> {
                activity.setStatusBarHidden(false, false)
            }
            HomeEvent.HIDE_STATUSBAR -> {
                activity.setStatusBarHidden(true, false)
            }
            HomeEvent.LAUNCH_PRO_UPGRADE -> {
                activity.openProUpgrade()
            }
            HomeEvent.LAUNCH_SESAME_DIALOG -> {
                // The dialog layout and its positive and negative button ids are set before the
                // show call below.
                SesameFrontend.setIntegrationDialog(
                    activity.component.sesameHelper,
                    R.layout.dialog_sesame_confirmation,
                    R.id.button_positive,
                    R.id.button_negative
                )
                SesameFrontend.showIntegrationDialog(activity)
            }
            HomeEvent.SHOW_NOTIFICATIONS_BROKEN_DIALOG -> {
                NotificationDialogs.showNotificationsBrokenDialog(
                    context = activity.component.context,
                    component = activity.component,
                    wallpaperContext = activity
                )
            }
            HomeEvent.MAKE_SCREENSHOT -> {
                // Building the ScreenshotTaker is the whole action here, and the instance is not
                // kept.
                ScreenshotTaker(activity.component, activity, activity.rootView)
            }
            HomeEvent.SHOW_LONG_PRESS_DIALOG -> {
                DialogHelper.showLongPressDialog(activity)
            }
            HomeEvent.INSERT_SMART_REPLY -> {
                if (arg is CharSequence) {
                    activity.replyInserter.insertSmartReply(arg)
                }
            }
            HomeEvent.OPEN_RENAME_ACTIVITY -> {
                // This event and OPEN_CUSTOM_ICON_DIALOG throw if they reach the home activity.
                throw SwitchCaseException("Home activity should not get this callback")
            }
            HomeEvent.OPEN_CUSTOM_ICON_DIALOG -> {
                throw SwitchCaseException("Home activity should not get this callback")
            }
            HomeEvent.OPEN_LOCATION_CHOOSER -> {
                // When there is no current weather, the location chooser is not shown.
                activity.component.weatherProvider.currentWeather()
                    ?.showLocationChooser(activity)
            }
            HomeEvent.CONFIGURE_SHORTCUT -> {
                if (arg is ShortcutConfig) {
                    activity.component.shortcutConfigurator.configure(activity, arg)
                }
            }
            HomeEvent.LAUNCH_STREAM -> {
                activity.startActivity(Intent(activity, NiagaraStreamActivity::class.java))
                // Called straight after startActivity so the slide animations apply to this
                // launch.
                activity.overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top)
            }
            HomeEvent.UPDATE_INFO_HSI -> {
                // Shows whichever prompt is passed, while the next two branches always show a
                // fixed Sesame prompt.
                if (arg is LauncherPrompt) {
                    activity.component.hsiComponent.promptHolder.promptController.show(arg)
                }
            }
            HomeEvent.UPDATE_INFO_HSI_SESAME_PERMISSION_PROMPT -> {
                activity.component.hsiComponent.promptHolder.promptController
                    .show(LauncherPrompt.SESAME_PERMISSION_PROMPT)
            }
            HomeEvent.UPDATE_INFO_HSI_SESAME_PRO_PROMOTION -> {
                activity.component.hsiComponent.promptHolder.promptController
                    .show(LauncherPrompt.SESAME_PRO_PROMOTION)
            }
            HomeEvent.SHOW_EDIT_ICON_OR_NAME_DIALOG -> {
                DialogHelper.showEditIconOrNameDialog(activity)
            }
            HomeEvent.SHOW_ACCESSIBILITY_SERVICE_BROKEN_DIALOG -> {
                activity.component.accessibilityDialogs.showServiceBrokenDialog(activity)
            }
            HomeEvent.SHOW_ACCESSIBILITY_SERVICE_PERMISSION_DIALOG -> {
                activity.component.accessibilityDialogs.showServicePermissionDialog(activity)
            }
            HomeEvent.SHOW_LOCK_SCREEN_ROOT_DENIED_DIALOG -> {
                activity.component.accessibilityDialogs.showLockScreenRootDeniedDialog(activity)
            }
            HomeEvent.RECREATE_ACTIVITY -> {
                // Queued through requestRecreateActivity, so recreation happens when the
                // activity's observer next receives the queue.
                activity.recreate()
            }
            HomeEvent.CREATE_OR_UPDATE_WIDGET -> {
                activity.component.widgetManager.createOrUpdateWidget(activity)
            }
            else -> {
            }
        }
    }

    /**
     * Uses the queued channel, so the scroll runs once the bound activity is active.
     */
    fun requestScrollToTop() = sendEvent(HomeEvent.SCROLL_TO_TOP)

    /**
     * Returns the mutable LiveData itself, so callers can observe it and also change it.
     */
    fun getRecreateRequested(): MutableLiveData<Boolean> = recreateRequested

    fun setRecreateRequested(recreate: Boolean) {
        recreateRequested.value = recreate
    }

    fun requestRecreateActivity() = sendEvent(HomeEvent.RECREATE_ACTIVITY)

    fun getTouchInterceptionBlocked(): MutableLiveData<Boolean> {
        return touchInterceptionBlocked
    }

    /**
     * Updates only this LiveData flag. The BLOCK and ALLOW events go to homeController instead.
     */
    fun setTouchInterceptionBlocked(blocked: Boolean) {
        touchInterceptionBlocked.value = blocked
    }

    fun addListener(listener: ScrollCallbacks.ScrollListener) {
        // Membership uses equals, so a listener already added stays registered once and is
        // notified once.
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    fun notifyListeners() {
        // Listeners are called in the order they were added.
        listeners.forEach { it.onScrollToTopRequested() }
    }

    /**
     * Passes the caller's timestamp unchanged to every registered listener.
     */
    fun notifyListenersWithTime(now: Long) {
        listeners.forEach { it.onScrollTimeChanged(now) }
    }

    fun removeListener(listener: ScrollCallbacks.ScrollListener) {
        // Removing a listener that was never added leaves the list unchanged.
        listeners.remove(listener)
    }
}
