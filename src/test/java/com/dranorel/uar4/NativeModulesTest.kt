/*
 * Robolectric tests of the two native modules, fetched through the application's own React host so
 * that package registration is tested too. ScreenKeepAwake is checked against the window flag, and
 * also with no activity. cropToSquare runs on a fake 1920x1080 track rotated 90 degrees and on a
 * missing file, and a proxy records the promise calls.
 */
package com.dranorel.uar4

import android.app.Activity
import android.media.MediaFormat
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import java.lang.reflect.Proxy
import java.nio.file.Files
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class NativeModulesTest {
    private inline fun <reified T> module(activity: Activity? = null): T {
        // onHostResume makes the activity the context's currentActivity; without an activity,
        // currentActivity stays null.
        val context = ReactApplicationContext(getApplication()).apply { activity?.let(::onHostResume) }
        val packages = (getApplication() as ReactApplication).reactNativeHost.reactInstanceManager.packages
        // single fails the test unless AppPackages is registered exactly once and makes exactly
        // one module of type T.
        return packages.filterIsInstance<AppPackages>().single().createNativeModules(context).filterIsInstance<T>().single()
    }

    @Test
    fun screenKeepAwakeSetsAndClearsTheFlag() {
        val activity = buildActivity(Activity::class.java).setup().get()
        val keepAwake = module<ScreenKeepAwake>(activity)
        keepAwake.activate()
        // The test runs on the main looper, so runOnUiThread runs at once and the flag is set
        // before the assert.
        assertEquals(FLAG_KEEP_SCREEN_ON, activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON)
        keepAwake.deactivate()
        assertEquals(0, activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON)
        // With no activity, both calls must return without throwing.
        module<ScreenKeepAwake>().run { activate(); deactivate() }
    }

    @Test
    fun cropToSquareWritesTheVideoOrRejects() {
        val dir = Files.createTempDirectory("crop")
        val input = "$dir/in.mp4"
        val output = "$dir/out.mp4"
        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080)
        format.setInteger(MediaFormat.KEY_ROTATION, 90)
        // The extractor serves this track, with 4096 bytes of sample data, for the input path.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(input), format, ByteArray(4096) { it.toByte() })
        val calls = mutableListOf<String>()
        // The proxy records each Promise call as its method name and first argument; for reject
        // that argument is the code E_CROP.
        val promise = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Promise::class.java)) { _, method, args ->
            calls.add("${method.name} ${args[0]}")
        } as Promise
        val composer = module<VideoComposerModule>()
        composer.cropToSquare(input, output, promise)
        // No track is registered for this path, so crop throws and the call rejects.
        composer.cropToSquare("$dir/missing.mp4", output, promise)
        // cropToSquare finishes before returning, so both outcomes are recorded in call order.
        assertEquals(listOf("resolve $output", "reject E_CROP"), calls)
        assertTrue(Files.exists(dir.resolve("out.mp4")))
    }
}
