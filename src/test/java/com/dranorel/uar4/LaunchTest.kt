/*
 * Robolectric tests of start-up. SplashActivity shows a coloured launch view and passes its launch
 * intent, extras included, to MainActivity. MainActivity shows a splash dialog, mounts the
 * uar4_main React root and creates a notification channel, and restartApp and a new intent are
 * checked as well. Each test starts from the same launcher intent, which carries key=value.
 */
package com.dranorel.uar4

import android.app.NotificationManager
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import com.facebook.react.ReactRootView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).putExtra("key", "value")

    /**
     * setup runs the lifecycle through resume, so views and dialogs exist before the asserts.
     */
    private fun startMain() = buildActivity(MainActivity::class.java, launch).setup()

    @Test
    fun splashShowsLaunchScreenAndStartsMainActivity() {
        val splash = buildActivity(SplashActivity::class.java, launch).setup().get()
        // The launch screen is taken as the first child of the content frame, with a solid colour
        // background.
        assertTrue(splash.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).background is ColorDrawable)
        // nextStartedActivity returns the intent passed to startActivity; the extra shows that the
        // launch intent is forwarded.
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertEquals("value", next.getStringExtra("key"))
        assertTrue(splash.isFinishing)
    }

    @Test
    fun mainActivityShowsSplashStartsReactNativeAndCreatesChannel() {
        val main = startMain().get()
        // The latest dialog is taken to be the splash screen shown by MainActivity.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        val content = main.findViewById<ViewGroup>(android.R.id.content)!!
        assertEquals("uar4_main", (content.getChildAt(0) as ReactRootView).jsModuleName)
        val channel = main.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("default_notification")
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        // Android patterns alternate wait and vibrate: wait 400 ms, vibrate 200 ms, pause 400 ms.
        assertArrayEquals(longArrayOf(400, 200, 400), channel.vibrationPattern)
        assertFalse(channel.canShowBadge())
    }

    @Test
    fun restartAppStartsMainActivityAgain() {
        val main = startMain().get()
        main.restartApp()
        assertTrue(main.isFinishing)
        val next = shadowOf(main).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // assertEquals on the whole flags value holds only if CLEAR_TOP is the only flag set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.flags)
    }

    @Test
    fun newIntentReplacesTheIntent() {
        val main = startMain()
        val intent = Intent(Intent.ACTION_VIEW)
        // The controller delivers onNewIntent, and the activity's intent is expected to become
        // this exact object.
        main.newIntent(intent)
        assertSame(intent, main.get().intent)
    }
}
