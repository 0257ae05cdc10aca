// Stand-in for SoLoader's native library loading: this host has no React Native .so files.
package stubs

import android.content.Context
import com.facebook.soloader.SoLoader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(SoLoader::class)
class ShadowSoLoader {
    companion object {
        @JvmStatic @Implementation
        fun init(context: Context, nativeExopackage: Boolean) {}

        @JvmStatic @Implementation
        fun loadLibrary(name: String): Boolean = true
    }
}
