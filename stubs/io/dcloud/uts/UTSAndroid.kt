// Stand-in for the hybrid runtime's UTSAndroid, which no registry serves: the host hands it the app
// context and the runtime's activity, and the module reads them back.
package io.dcloud.uts

import android.app.Activity
import android.content.Context

object UTSAndroid {
	var context: Context? = null
	var activity: Activity? = null

	fun getAppContext(): Context? = context

	fun getUniActivity(): Activity? = activity
}
