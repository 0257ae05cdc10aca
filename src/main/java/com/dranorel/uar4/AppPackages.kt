/*
 * Supplies this app's native pieces to React Native: no view managers, and a fresh ScreenKeepAwake
 * and VideoComposerModule for each React application context it is asked about.
 */
package com.dranorel.uar4

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager

class AppPackages : ReactPackage {
    override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<View, ReactShadowNode<*>>> =
        arrayListOf()

    override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> = mutableListOf(
        ScreenKeepAwake(reactContext),
        VideoComposerModule(reactContext),
    )
}
