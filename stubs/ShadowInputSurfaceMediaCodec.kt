// Stand-in for a device's video encoder: Robolectric's MediaCodec has no input surface and
// ignores signalEndOfInputStream.
package stubs

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.view.Surface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaCodec

@Implements(MediaCodec::class)
class ShadowInputSurfaceMediaCodec : ShadowMediaCodec() {
    @RealObject
    private lateinit var codec: MediaCodec

    @Implementation
    protected fun createInputSurface(): Surface = Surface(SurfaceTexture(0))

    @Implementation
    protected fun signalEndOfInputStream() {
        // Queues an empty end-of-stream buffer; real MediaCodec ends the surface's stream instead.
        codec.queueInputBuffer(codec.dequeueInputBuffer(-1), 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
    }
}
