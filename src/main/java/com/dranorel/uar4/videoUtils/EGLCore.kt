/*
 * Opens the default EGL display, picks one 8-bit RGB config that can render GLES 2 and, when bit 1
 * of flags is set, can feed a recorder, then makes a GLES 2 context on it, shared with
 * sharedContext when one is given. WindowSurface uses the display, config and context it exposes.
 */
package com.dranorel.uar4.videoUtils

import android.opengl.EGL14.*
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLExt

/** EGL display and GLES 2 context; flag 1 asks for a recordable config. */
internal class EGLCore(sharedContext: EGLContext?, flags: Int) {
    val eglDisplay = eglGetDisplay(EGL_DEFAULT_DISPLAY)
    val eglConfig: EGLConfig
    val eglContext: EGLContext

    init {
        val version = IntArray(2)
        // The major and minor versions go into version[0] and version[1] and are not read
        // afterwards.
        eglInitialize(eglDisplay, version, 0, version, 1)
        val attributes = intArrayOf(
            EGL_RED_SIZE, 8, EGL_GREEN_SIZE, 8, EGL_BLUE_SIZE, 8, EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
            if (flags and 1 != 0) EGLExt.EGL_RECORDABLE_ANDROID else EGL_NONE, 1, EGL_NONE,
        )
        val configs = arrayOfNulls<EGLConfig>(1)
        eglChooseConfig(eglDisplay, attributes, 0, configs, 0, 1, IntArray(1), 0)
        // Only one config is asked for; if none matches, configs[0] stays null and !! throws.
        eglConfig = configs[0]!!
        val contextAttributes = intArrayOf(EGL_CONTEXT_CLIENT_VERSION, 2, EGL_NONE)
        eglContext = eglCreateContext(eglDisplay, eglConfig, sharedContext ?: EGL_NO_CONTEXT, contextAttributes, 0)
    }

    // Its textures and programs go with the context.
    fun release() {
        eglDestroyContext(eglDisplay, eglContext)
        // eglReleaseThread drops the calling thread's EGL state, so release belongs on the thread
        // that used the context.
        eglReleaseThread()
    }
}
