/*
 * Tests the JS-facing start and stop functions and the keep-alive service under Robolectric.
 * Before each test, UTSAndroid gets the app and an activity whose only view is a WebView that
 * counts its onResume calls. The startedService helper replays the recorded start intent through
 * create and a first start command. Tests then advance the paused main looper to check the resume
 * loop's timing, the wake lock, the notification and teardown. The last test checks that the ByJs
 * service variant's methods take the same paths.
 */
package uts.sdk.modules.xsbAutoUploadGuard

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import com.obdato.xiaoshoubao.car.autoupload.R
import io.dcloud.uts.UTSAndroid
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class AutoUploadGuardTest {
	private val app = RuntimeEnvironment.getApplication()
	private val looper = shadowOf(Looper.getMainLooper())
	/**
	 * Shared by the WebView overrides; in failedPassDoesNotEndLoop it counts resumeTimers calls
	 * instead of onResume calls.
	 */
	private var resumes = 0
	/**
	 * Kept so that a test can destroy the activity and simulate its recreation.
	 */
	private lateinit var page: ActivityController<Activity>

	@Before
	fun handRuntimeOver() {
		page = Robolectric.buildActivity(Activity::class.java).setup()
		val activity = page.get()
		// The onResume override never calls super, so a call only adds to the count.
		activity.setContentView(object : WebView(activity) {
			override fun onResume() {
				resumes++
			}
		})
		UTSAndroid.context = app
		UTSAndroid.activity = activity
	}

	private fun startedService(content: String = "上传中"): ServiceController<AutoUploadKeepAliveService> {
		assertTrue(startAutoUploadGuardByJs(content))
		// Peeking leaves the intent in place, so a test can peek again and get the same intent.
		val intent = shadowOf(app).peekNextStartedService()
		return Robolectric.buildService(AutoUploadKeepAliveService::class.java, intent).create().startCommand(0, 1)
	}

	/**
	 * A missing text becomes the string "null", so the assertion fails with a readable value.
	 */
	private fun text(notification: Notification) = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

	@Test
	fun startPutsServiceInForegroundWithTextAndWakeLock() {
		val service = startedService("正在上传 3 段录音").get()
		val intent = shadowOf(app).peekNextStartedService()
		assertEquals(AutoUploadKeepAliveService::class.java.name, intent.component!!.className)
		assertEquals(NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)
		val notification = shadowOf(service).lastForegroundNotification
		assertEquals("销售宝汽车自动上传版", notification.extras.getCharSequence(Notification.EXTRA_TITLE))
		assertEquals("正在上传 3 段录音", text(notification))
		assertEquals(CHANNEL_ID, notification.channelId)
		assertEquals(R.drawable.icon, notification.smallIcon.resId)
		assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
		val manager = app.getSystemService(NotificationManager::class.java)
		assertEquals(NotificationManager.IMPORTANCE_LOW, manager!!.getNotificationChannel(CHANNEL_ID).importance)
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
	}

	@Test
	fun emptyOrMissingTextGivesDefaultText() {
		val service = startedService("").get()
		assertEquals("正在保持设备连接并自动上传录音", text(shadowOf(service).lastForegroundNotification))
		// A second start whose intent has no text extra must also fall back to the default text.
		service.onStartCommand(Intent(app, AutoUploadKeepAliveService::class.java), 0, 2)
		assertEquals("正在保持设备连接并自动上传录音", text(shadowOf(service).lastForegroundNotification))
	}

	@Test
	fun loopResumesWebViewsEveryTwoSecondsOnce() {
		val controller = startedService()
		// Runs only work that is due now: the first pass is immediate and gives 1 resume.
		looper.idle()
		assertEquals(1, resumes)
		// A repeated start must not add a second loop. After 2 seconds the count is 2, not 3, and
		// after 4 more seconds it is 4.
		controller.startCommand(0, 2)
		looper.idleFor(Duration.ofSeconds(2))
		assertEquals(2, resumes)
		looper.idleFor(Duration.ofSeconds(4))
		assertEquals(4, resumes)
		// The activity is recreated: only the new one's WebView is kept, and the old one is no longer resumed.
		page.destroy()
		val recreated = Robolectric.buildActivity(Activity::class.java).setup().get()
		val webView = WebView(recreated)
		recreated.setContentView(webView)
		UTSAndroid.activity = recreated
		looper.idleFor(Duration.ofSeconds(2))
		// The new activity's plain WebView does not count, so the count staying at 4 shows that
		// the old one was dropped.
		assertEquals(4, resumes)
		assertEquals(listOf(webView), controller.get().runtimeWebViews)
	}

	@Test
	fun failedPassDoesNotEndLoop() {
		// The WebView is built on the app context and its resumeTimers throws on every pass.
		UTSAndroid.activity!!.setContentView(object : WebView(app) {
			override fun resumeTimers() {
				resumes++
				throw IllegalStateException("renderer gone")
			}
		})
		startedService()
		looper.idleFor(Duration.ofSeconds(4))
		// Passes at 0, 2 and 4 seconds give 3 calls, so the loop is rescheduled even after each
		// pass throws.
		assertEquals(3, resumes)
	}

	@Test
	fun wakeLockRenewedOnceTwentyMinutesPassed() {
		val service = startedService().get()
		val lock = shadowOf(ShadowPowerManager.getLatestWakeLock())
		// One minute short of the refresh interval, the tick must not acquire the lock again, so
		// timesHeld stays 1.
		service.lastWakeLockRefreshAt = System.currentTimeMillis() - WAKE_LOCK_REFRESH_MS + 60_000
		service.keepRuntimeAliveTick()
		assertEquals(1, lock.timesHeld)
		// At exactly the interval the lock is acquired again (timesHeld 2), so the boundary counts
		// as due.
		service.lastWakeLockRefreshAt = System.currentTimeMillis() - WAKE_LOCK_REFRESH_MS
		service.keepRuntimeAliveTick()
		assertEquals(2, lock.timesHeld)
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
	}

	@Test
	fun stopEndsLoopReleasesWakeLockAndDropsNotification() {
		val controller = startedService()
		val service = controller.get()
		assertTrue(stopAutoUploadGuardByJs())
		controller.destroy()
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
		assertTrue(shadowOf(service).isForegroundStopped)
		assertNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(NOTIFICATION_ID))
		// A zero time means no main-looper task is pending, so the repeating pass was removed.
		assertEquals(Duration.ZERO, looper.nextScheduledTaskTime)
		assertTrue(service.runtimeWebViews.isEmpty())
	}

	@Test
	fun stopAnswersFalseWhenNothingRunsOrNoContext() {
		// With no service running, stop reports false.
		assertFalse(stopAutoUploadGuardByJs())
		UTSAndroid.context = null
		assertFalse(startAutoUploadGuardByJs("上传中"))
		assertFalse(stopAutoUploadGuardByJs())
		// No start intent was recorded, so a null context stops start before it reaches
		// startService.
		assertNull(shadowOf(app).peekNextStartedService())
	}

	@Test
	fun byJsMethodsRunTheSameStartAndDestroyPaths() {
		startAutoUploadGuardByJs("上传中")
		val intent = shadowOf(app).peekNextStartedService()
		// The service is only built, not created, so the ByJs lifecycle methods are the only ones
		// that run.
		val service = Robolectric.buildService(AutoUploadKeepAliveServiceByJs::class.java, intent).get()
		service.onCreateByJs()
		assertEquals(Service.START_NOT_STICKY, service.onStartCommandByJs(intent, 0, 1))
		assertEquals("上传中", text(shadowOf(service).lastForegroundNotification))
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
		assertNull(service.onBindByJs(intent))
		looper.idle()
		service.keepRuntimeAliveTickByJs()
		// One pass comes from idle and one from the manual tick.
		assertEquals(2, resumes)
		service.onDestroyByJs()
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
		assertTrue(shadowOf(service).isForegroundStopped)
		assertEquals(Duration.ZERO, looper.nextScheduledTaskTime)
	}
}
