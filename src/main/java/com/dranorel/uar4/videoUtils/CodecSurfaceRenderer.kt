/*
 * Crops and rotates video frames with OpenGL ES: a producer writes into surface, and each
 * drawFrame latches the newest frame from the SurfaceTexture and draws one quad that samples only
 * a horizontal crop window into an EGL window surface on targetSurface, stamping the presentation
 * time before swapping. The constructor makes the EGL context current and builds the texture,
 * shader program and vertex and UV buffers, so drawFrame must run on the thread where that context
 * is current. release then frees surface, texture, window surface and EGL core in that order.
 */
package com.dranorel.uar4.videoUtils

import android.graphics.SurfaceTexture
import android.opengl.EGLExt
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLES20.*
import android.util.Log
import android.view.Surface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

internal class CodecSurfaceRenderer(
    targetSurface: Surface,
    private val srcW: Int,
    private val srcH: Int,
    private val cropWidth: Int,
    private val xOff: Int,
    private val size: Int,
    rotation: Int,
) {
    private val TAG = "CropVideoUtil"

    private val eglCore = EGLCore(null, 1)
    private val windowSurface = WindowSurface(eglCore, targetSurface, true)

    private val textureId: Int
    private val surfaceTexture: SurfaceTexture
    val surface: Surface

    private val program: Int
    private val vertexBuffer: FloatBuffer
    private val uvBuffer: FloatBuffer

    init {
        windowSurface.makeCurrent()
        textureId = createOESTexture()
        surfaceTexture = SurfaceTexture(textureId).apply {
            // Width size and height cropWidth match the viewport set in drawFrame, so the output
            // is size by cropWidth pixels.
            setDefaultBufferSize(size, cropWidth)
        }
        surface = Surface(surfaceTexture)

        // Shader pipeline
        program = buildProgram(VERTEX_SHADER, FRAGMENT_SHADER)

        // Rotate triangle strip vertices (-1..1 space)
        val v = when (rotation) {
            // Each case lists four x,y corners in triangle-strip order; the default goes
            // bottom-left, bottom-right, top-left, top-right, and the other cases turn that order
            // to rotate the image.
            90 ->  arrayOf(1f, -1f, 1f, 1f, -1f, -1f, -1f, 1f)
            180 -> arrayOf(1f, 1f, -1f, 1f, 1f, -1f, -1f, -1f)
            270 -> arrayOf(-1f, 1f, -1f, -1f, 1f, 1f, 1f, -1f)
            else -> arrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)
        }
        // Convert Array<Float> to FloatArray
        val vArray = v.toFloatArray()
        // 8 floats of 4 bytes each hold four 2D vertices; GL reads the buffer directly, so it is
        // direct and in native byte order.
        vertexBuffer = ByteBuffer.allocateDirect(8 * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
                put(vArray); position(0)
            }

        // UV mapping (crop window)
        val xStart = xOff.toFloat() / srcW
        val xEnd   = (xOff + cropWidth).toFloat() / srcW
        // Each UV pair matches the vertex at the same index; t = 0 is the frame's top, as the
        // SurfaceTexture's transform matrix is not applied.
        val uv = when (rotation) {
            90 ->  floatArrayOf(xEnd, 0f,  xStart, 0f,  xEnd, 1f,  xStart, 1f)
            180 -> floatArrayOf(xStart, 1f, xEnd, 1f,  xStart, 0f, xEnd, 0f)
            270 -> floatArrayOf(xEnd, 0f,  xStart, 0f,  xEnd, 1f,  xStart, 1f)
            else -> floatArrayOf(xStart, 1f, xEnd, 1f,  xStart, 0f, xEnd, 0f)
        }
        // Eight floats, 32 bytes, one s,t pair per vertex.
        uvBuffer = ByteBuffer.allocateDirect(uv.size * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
                put(uv); position(0)
            }
    }

    fun drawFrame(presentationTimeNs: Long) {
        // Latched first, so the producer keeps flowing; a frame with timestamp zero is neither
        // drawn nor swapped to the target.
        surfaceTexture.updateTexImage()
        if (surfaceTexture.timestamp == 0L){
            return
        } else{
            Log.d("VIDEO_CROP", "Draw frame $presentationTimeNs")

            // The viewport covers the whole size by cropWidth target, so the quad fills it.
            glViewport(0, 0, size, cropWidth)
            glClear(GLES20.GL_COLOR_BUFFER_BIT)
            glUseProgram(program)

            // Locations are looked up again on each frame from the linked program.
            val aPos = glGetAttribLocation(program, "aPosition")
            val aTex = glGetAttribLocation(program, "aTexCoord")
            val sTex = glGetUniformLocation(program, "sTexture")

            glEnableVertexAttribArray(aPos)
            glEnableVertexAttribArray(aTex)

            glVertexAttribPointer(aPos, 2, GL_FLOAT, false, 0, vertexBuffer)
            glVertexAttribPointer(aTex, 2, GL_FLOAT, false, 0, uvBuffer)

            glActiveTexture(GLES20.GL_TEXTURE0)
            glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
            // Points the sampler at texture unit 0, where the external texture was just bound.
            glUniform1i(sTex, 0)

            // Four vertices as a triangle strip make two triangles covering the viewport.
            glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)

            // Tell EGL the presentation time, then swap.
            EGLExt.eglPresentationTimeANDROID(eglCore.eglDisplay, windowSurface.eglSurface, presentationTimeNs)
            windowSurface.swapBuffers()
        }
    }

    /**
     * Each Surface is released before the SurfaceTexture it wraps, and the EGL window surface
     * before the EGL core it belongs to.
     */
    fun release() {
        surface.release()
        surfaceTexture.release()
        windowSurface.release()
        eglCore.release()
    }

    // ---- GL helpers ----
    companion object {
        private const val VERTEX_SHADER = """
            attribute vec4 aPosition;
            attribute vec2 aTexCoord;
            varying vec2 vTexCoord;
            void main() {
                gl_Position = aPosition;
                vTexCoord = aTexCoord;
            }
        """
        /**
         * The external-image extension is needed for samplerExternalOES, the only sampler type
         * that can read a SurfaceTexture's texture.
         */
        private const val FRAGMENT_SHADER = """
            #extension GL_OES_EGL_image_external : require
            precision mediump float;
            varying vec2 vTexCoord;
            uniform samplerExternalOES sTexture;
            void main() {
                gl_FragColor = texture2D(sTexture, vTexCoord);
            }
        """

        /**
         * Uses nearest filtering when shrinking and linear when enlarging; clamping to the edge
         * keeps UVs at 0 or 1 from wrapping to the opposite side of the frame.
         */
        private fun createOESTexture(): Int {
            val tex = IntArray(1)
            glGenTextures(1, tex, 0)
            glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tex[0])
            glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MIN_FILTER, GL_NEAREST.toFloat())
            glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MAG_FILTER, GL_LINEAR.toFloat())
            glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE)
            glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE)
            return tex[0]
        }

        private fun loadShader(type: Int, src: String): Int {
            val shader = glCreateShader(type)
            glShaderSource(shader, src)
            glCompileShader(shader)
            return shader
        }
        /**
         * Returns the linked program handle; both shaders stay attached to it.
         */
        private fun buildProgram(vs: String, fs: String): Int {
            val v = loadShader(GLES20.GL_VERTEX_SHADER, vs)
            val f = loadShader(GLES20.GL_FRAGMENT_SHADER, fs)
            return glCreateProgram().apply {
                glAttachShader(this, v)
                glAttachShader(this, f)
                glLinkProgram(this)
            }
        }
    }
}
