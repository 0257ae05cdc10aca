/*
 * Wraps an Android Surface in an EGL window surface so that GL drawing with eglCore's context
 * lands in it; makeCurrent must come before drawing, and swapBuffers posts each frame.
 */
package com.dranorel.uar4.videoUtils

import android.opengl.EGL14.*
import android.view.Surface

/** An EGL window surface over surface, drawn with eglCore's context. */
internal class WindowSurface(private val eglCore: EGLCore, surface: Surface, releaseSurface: Boolean) {
    val eglSurface = eglCreateWindowSurface(eglCore.eglDisplay, eglCore.eglConfig, surface, intArrayOf(EGL_NONE), 0)

    fun makeCurrent() = eglMakeCurrent(eglCore.eglDisplay, eglSurface, eglSurface, eglCore.eglContext)

    fun swapBuffers() = eglSwapBuffers(eglCore.eglDisplay, eglSurface)

    fun release() = eglDestroySurface(eglCore.eglDisplay, eglSurface)
}
