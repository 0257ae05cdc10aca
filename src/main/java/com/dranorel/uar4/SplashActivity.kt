/*
 * Shows the launch screen layout, then forwards to MainActivity carrying this activity's intent
 * extras and finishes itself; any exception in that sequence is only printed.
 */
package com.dranorel.uar4

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.launch_screen)
            val mainActivity = Intent(this@SplashActivity, MainActivity::class.java)
            mainActivity.putExtras(intent)
            startActivity(mainActivity)
            finish()
        } catch (e: Exception) {
            println(e.message)
        }
    }
}
