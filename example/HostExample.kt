/*
 * Drives the guard end to end under Robolectric and prints what a host would see, without
 * asserting anything. Two WebViews sit one and two layout levels deep, the runtime globals are
 * set, and the start text comes from the content system property, or is empty when that is unset.
 * The service intent that start recorded is replayed through a service controller. After six
 * virtual seconds the notification, wake lock and resumed WebView count are printed, and then stop
 * and destroy print the teardown state.
 */
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.webkit.WebView
import android.widget.FrameLayout
import io.dcloud.uts.UTSAndroid
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import uts.sdk.modules.xsbAutoUploadGuard.AutoUploadKeepAliveService
import uts.sdk.modules.xsbAutoUploadGuard.NOTIFICATION_ID
import uts.sdk.modules.xsbAutoUploadGuard.startAutoUploadGuardByJs
import uts.sdk.modules.xsbAutoUploadGuard.stopAutoUploadGuardByJs

/**
 * Does the hybrid runtime's part: hands over the app and its page's activity, starts the guard
 * from JS, lets Android start the service, then stops it. Run: see README.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
	@Test
	fun run() {
		val app = RuntimeEnvironment.getApplication()
		val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
		val webViews = listOf(WebView(activity), WebView(activity))
		val child = FrameLayout(activity)
		child.addView(webViews[1])
		val page = FrameLayout(activity)
		page.addView(webViews[0])
		page.addView(child)
		activity.setContentView(page)
		// Both must be set before the start call, which reads the context and returns false
		// without it.
		UTSAndroid.context = app
		UTSAndroid.activity = activity

		println("startAutoUploadGuardByJs: " + startAutoUploadGuardByJs(System.getProperty("content") ?: ""))
		val intent = shadowOf(app).peekNextStartedService()
		val controller = Robolectric.buildService(AutoUploadKeepAliveService::class.java, intent).create().startCommand(0, 1)
		// Advances the virtual clock so that scheduled main-looper work, including the repeating
		// WebView pass, runs before anything is printed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
		val notification = shadowOf(controller.get()).lastForegroundNotification
		println("notification title: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE))
		println("notification text: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT))
		println("wake lock held: " + ShadowPowerManager.getLatestWakeLock().isHeld)
		println("WebViews resumed: " + webViews.count { shadowOf(it).wasOnResumeCalled() })

		println("stopAutoUploadGuardByJs: " + stopAutoUploadGuardByJs())
		// Under Robolectric the stop call only records a stop request. Destroy runs onDestroy,
		// whose release of the wake lock and notification the last two lines print.
		controller.destroy()
		println("wake lock held after destroy: " + ShadowPowerManager.getLatestWakeLock().isHeld)
		val notificationManager = app.getSystemService(NotificationManager::class.java)
		println("notification gone: " + (shadowOf(notificationManager).getNotification(NOTIFICATION_ID) == null))
	}
}
