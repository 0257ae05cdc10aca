/*
 * Sets up React Native's host for the app: it registers the core package, the splash screen
 * package and AppPackages, and turns developer support off.
 */
package com.dranorel.uar4

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.shell.MainReactPackage
import org.devio.rn.splashscreen.SplashScreenReactPackage

class MainApplication : Application(), ReactApplication {
    /**
     * The host is built once, with the application object, and every reader of reactNativeHost
     * shares it.
     */
    override val reactNativeHost: ReactNativeHost = object : DefaultReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> =
            listOf(MainReactPackage(), SplashScreenReactPackage(), AppPackages())

        override fun getUseDeveloperSupport(): Boolean = false
    }
}
