/*
 * Gives JavaScript a module named ScreenKeepAwake with two calls, which set or clear the
 * keep-screen-on flag on the current activity's window.
 */
package com.dranorel.uar4

import android.view.WindowManager
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/** Lets JavaScript keep the screen on, e.g. while a video plays. */
class ScreenKeepAwake(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String = "ScreenKeepAwake"

    @ReactMethod
    fun activate() {
        // With no current activity the call does nothing and reports nothing, so a call made
        // before an activity resumes is lost.
        val activity = currentActivity ?: return
        // Window flags are changed on the UI thread, so the change is posted there and may land
        // after activate returns.
        activity.runOnUiThread { activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
    }

    @ReactMethod
    fun deactivate() {
        val activity = currentActivity ?: return
        activity.runOnUiThread { activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
    }
}
