/*
 * Exposes each lifecycle and keep-alive method of the service under a ByJs name. Each one calls
 * the inherited implementation with the same arguments and returns its result unchanged.
 */
package uts.sdk.modules.xsbAutoUploadGuard

import android.content.Intent
import android.os.IBinder
import android.view.View

/**
 * 供 JS 调用的包装类，各方法转发到父类实现。
 */
open class AutoUploadKeepAliveServiceByJs : AutoUploadKeepAliveService() {

	/**
	 * Builds the wake lock that refreshWakeLockByJs needs before it acts.
	 */
	open fun onCreateByJs(): Unit {
		return this.onCreate()
	}

	open fun refreshWakeLockByJs(): Unit {
		return refreshWakeLock()
	}

	open fun collectRuntimeWebViewsByJs(view: View): Unit {
		return collectRuntimeWebViews(view)
	}

	open fun resumeRuntimeTimersByJs(): Unit {
		return resumeRuntimeTimers()
	}

	open fun keepRuntimeAliveTickByJs(): Unit {
		return keepRuntimeAliveTick()
	}

	open fun startRuntimeKeepAliveByJs(): Unit {
		return startRuntimeKeepAlive()
	}

	open fun onBindByJs(_intent : Intent?) : IBinder? {
		return this.onBind(_intent)
	}

	open fun onStartCommandByJs(intent : Intent, flags : Int, startId : Int) : Int {
		return this.onStartCommand(intent, flags, startId)
	}

	/**
	 * Stops the loop and releases the lock without the system stopping the service.
	 */
	open fun onDestroyByJs(): Unit {
		return this.onDestroy()
	}
}
