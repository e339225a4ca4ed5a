/*
 * Runnable posted to the main handler; each run performs one keep-alive tick.
 */
package uts.sdk.modules.xsbAutoUploadGuard

open class RuntimeTimerKeeper(open var service: AutoUploadKeepAliveService) : Runnable {
	override fun run(): Unit {
		service.keepRuntimeAliveTick()
	}
}
