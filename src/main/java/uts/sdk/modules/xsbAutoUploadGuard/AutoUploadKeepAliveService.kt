/*
 * A foreground service that keeps the device partly awake and keeps WebView JavaScript timers
 * running while uploads continue. onStartCommand renews a partial wake lock, posts an ongoing
 * low-priority notification, then starts a loop. In that loop a RuntimeTimerKeeper posted on the
 * main handler calls keepRuntimeAliveTick, which resumes the WebViews found under the current uni
 * activity and reposts itself every two seconds. onDestroy clears the active flag, cancels the
 * pending tick and releases the lock. onCreate must run first, or refreshWakeLock does nothing.
 */
package uts.sdk.modules.xsbAutoUploadGuard

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.app.NotificationCompat
import io.dcloud.uts.UTSAndroid

open class AutoUploadKeepAliveService : Service() {
	open var wakeLock: PowerManager.WakeLock? = null
	/**
	 * Bound to the main looper, so every tick and every WebView call run on the UI thread.
	 */
	open var mainHandler: Handler = Handler(Looper.getMainLooper())
	open var runtimeTimerKeeper: RuntimeTimerKeeper? = null
	/**
	 * Blocks a second loop from starting, and stops the loop from rescheduling once onDestroy
	 * clears it.
	 */
	open var runtimeKeepAliveActive = false
	/**
	 * Wall-clock millis of the last acquire, compared on each tick.
	 */
	open var lastWakeLockRefreshAt: Long = 0
	/**
	 * Kept across ticks; contains skips duplicates.
	 */
	open var runtimeWebViews: ArrayList<WebView> = arrayListOf<WebView>()

	override fun onCreate() {
		super.onCreate()
		val powerManager = getSystemService(POWER_SERVICE) as PowerManager
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "xiaoshoubao:auto-upload")
	}

	open fun refreshWakeLock() {
		val currentLock = wakeLock
		if (currentLock == null) {
			return
		}
		// Wake locks are reference-counted by default, so releasing first keeps a single hold and
		// restarts the 30-minute timeout from now.
		if (currentLock.isHeld) {
			currentLock.release()
		}
		currentLock.acquire(WAKE_LOCK_TIMEOUT_MS)
		lastWakeLockRefreshAt = System.currentTimeMillis()
	}

	/**
	 * Depth-first walk of the view tree that adds each WebView once.
	 */
	open fun collectRuntimeWebViews(view: View): Unit {
		if (view is WebView) {
			if (!runtimeWebViews.contains(view)) {
				runtimeWebViews.add(view)
			}
		}
		if (view is ViewGroup) {
			for (index in 0 until view.childCount) {
				val child = view.getChildAt(index)
				if (child != null) {
					collectRuntimeWebViews(child)
				}
			}
		}
	}

	open fun resumeRuntimeTimers(): Unit {
		// WebViews of a destroyed activity have left their window and are let go.
		runtimeWebViews.removeAll { webView -> !webView.isAttachedToWindow }
		// Rescanned on every call, so WebViews of a newly shown activity are picked up.
		val activity = UTSAndroid.getUniActivity()
		if (activity != null) {
			collectRuntimeWebViews(activity.getWindow().getDecorView())
		}
		for (index in 0 until runtimeWebViews.size) {
			val webView = runtimeWebViews[index]
			webView.resumeTimers()
			webView.onResume()
		}
	}

	open fun keepRuntimeAliveTick(): Unit {
		if (!runtimeKeepAliveActive) {
			return
		}
		// Errors are swallowed so the tick still renews the lock and reschedules.
		try {
			resumeRuntimeTimers()
		} catch (error: Throwable) {
		}
		// If the lock was refreshed at t=0, the first tick at or after 1,200,000 ms renews it, ten
		// minutes before it would lapse.
		if ((System.currentTimeMillis() - lastWakeLockRefreshAt) >= WAKE_LOCK_REFRESH_MS) {
			refreshWakeLock()
		}
		val keeper = runtimeTimerKeeper
		// Checked again so no tick is reposted after shutdown.
		if (keeper != null && runtimeKeepAliveActive) {
			mainHandler.postDelayed(keeper, RUNTIME_KEEP_ALIVE_INTERVAL_MS)
		}
	}

	open fun startRuntimeKeepAlive(): Unit {
		// Repeated start requests reach here, and they don't stack loops; the first tick runs as
		// soon as the main thread is free.
		if (runtimeKeepAliveActive) {
			return
		}
		runtimeKeepAliveActive = true
		val keeper = RuntimeTimerKeeper(this)
		runtimeTimerKeeper = keeper
		mainHandler.post(keeper)
	}

	override fun onBind(_intent: Intent?): IBinder? {
		return null
	}

	override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
		refreshWakeLock()
		// A missing or empty extra falls back to the default text.
		var content = intent.getStringExtra("content") ?: ""
		if (content.length <= 0) {
			content = "正在保持设备连接并自动上传录音"
		}

		val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
		// Channels are required on Android 8+; creating one again with the same ID doesn't
		// duplicate it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			val channel = NotificationChannel(
				CHANNEL_ID,
				"录音自动上传",
				NotificationManager.IMPORTANCE_LOW
			)
			channel.setDescription("录音设备传输和云端上传状态")
			notificationManager.createNotificationChannel(channel)
		}

		val builder = NotificationCompat.Builder(this, CHANNEL_ID)
		builder.setSmallIcon(applicationInfo.icon)
			.setContentTitle("销售宝汽车自动上传版")
			.setContentText(content)
			.setOngoing(true)
			.setOnlyAlertOnce(true)
			.setPriority(NotificationCompat.PRIORITY_LOW)
			.setCategory(NotificationCompat.CATEGORY_SERVICE)

		// On Android 8+ the service was started with startForegroundService, which requires this
		// call soon afterwards.
		startForeground(NOTIFICATION_ID, builder.build())
		startRuntimeKeepAlive()
		// If the system kills the service, it isn't recreated.
		return Service.START_NOT_STICKY
	}

	override fun onDestroy() {
		// Cleared first so a tick already running won't repost.
		runtimeKeepAliveActive = false
		val keeper = runtimeTimerKeeper
		if (keeper != null) {
			mainHandler.removeCallbacks(keeper)
		}
		runtimeWebViews.clear()
		runtimeTimerKeeper = null

		val currentLock = wakeLock
		if (currentLock != null && currentLock.isHeld) {
			currentLock.release()
		}
		wakeLock = null
		stopForeground(true)
		super.onDestroy()
	}
}
