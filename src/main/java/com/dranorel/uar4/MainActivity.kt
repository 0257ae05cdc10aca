/*
 * Hosts the React Native root component uar4_main, shows the splash screen and creates a
 * high-importance notification channel on every creation; restartApp relaunches the activity, and
 * onNewIntent keeps getIntent current.
 */
package com.dranorel.uar4

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import org.devio.rn.splashscreen.SplashScreen

class MainActivity : ReactActivity() {
    override fun getMainComponentName(): String = "uar4_main"

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so the splash appears before the React view is set up.
        SplashScreen.show(this, true)
        // Passing null rather than savedInstanceState means no saved state is restored when the
        // activity is recreated.
        super.onCreate(null)
        val channel = NotificationChannel(
            "default_notification",
            "MainChannel",
            NotificationManager.IMPORTANCE_HIGH,
        )

        channel.apply {
            setShowBadge(false)
            enableVibration(true)
            // The pattern alternates wait and vibrate times in milliseconds: wait 400, vibrate
            // 200, wait 400.
            vibrationPattern = longArrayOf(
                400,
                200,
                400,
            )
        }

        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    fun restartApp() {
        val intent = Intent(this, MainActivity::class.java)
        // Clear activities above MainActivity so no extra copy stays on the stack
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Close the current activity
        this.finish()
        // Start the activity again
        startActivity(intent)
    }

    override fun onNewIntent(intent: Intent) {
        // Stored before the super call so later getIntent reads return this intent, not the one
        // that first launched the activity.
        setIntent(intent)
        super.onNewIntent(intent)
    }

    /**
     * Returns the instance of the [ReactActivityDelegate], using [DefaultReactActivityDelegate]
     * with Fabric enabled according to [DefaultNewArchitectureEntryPoint].
     */
    override fun createReactActivityDelegate(): ReactActivityDelegate =
        DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled)
}
