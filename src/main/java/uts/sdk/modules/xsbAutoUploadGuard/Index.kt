/*
 * Holds the channel, notification and timing constants, plus functions that start or stop the
 * keep-alive service from the app context. Start passes the notification text as the content extra
 * and uses startForegroundService on Android 8+. Both functions return false when there is no app
 * context.
 */
package uts.sdk.modules.xsbAutoUploadGuard

import android.content.Intent
import android.os.Build
import io.dcloud.uts.UTSAndroid

val CHANNEL_ID = "xsb_auto_upload"

val NOTIFICATION_ID = 6104

val RUNTIME_KEEP_ALIVE_INTERVAL_MS = 2000L

/**
 * 1,800,000 ms, longer than the 1,200,000 ms refresh so a held lock is renewed before it lapses.
 */
val WAKE_LOCK_TIMEOUT_MS = 30 * 60 * 1000L

val WAKE_LOCK_REFRESH_MS = 20 * 60 * 1000L

fun startAutoUploadGuard(content : String): Boolean {
	val context = UTSAndroid.getAppContext()
	if (context == null){
		return false
	}
	val intent = Intent(context, AutoUploadKeepAliveService::class.java)
	intent.putExtra("content", content)
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
		context.startForegroundService(intent)
	} else {
		context.startService(intent)
	}
	return true
}

fun stopAutoUploadGuard(): Boolean {
	val context = UTSAndroid.getAppContext()
	if (context == null){
		return false
	}
	val intent = Intent(context, AutoUploadKeepAliveService::class.java)
	// True only if a running service was asked to stop.
	return context.stopService(intent)
}

/** 供 JS 调用的入口 */
fun startAutoUploadGuardByJs(content : String): Boolean {
	return startAutoUploadGuard(content)
}

fun stopAutoUploadGuardByJs(): Boolean {
	return stopAutoUploadGuard()
}
