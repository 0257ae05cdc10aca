/*
 * Decodes the first video track of a file, draws each frame through CodecSurfaceRenderer onto an
 * H.264 encoder's input surface, and muxes the encoded output into an MP4. Data moves in one
 * polling loop: the extractor feeds the decoder, the decoder renders into the renderer's surface,
 * the renderer draws into the encoder's surface, and encoded buffers go to the muxer. The muxer
 * starts only after the encoder reports its output format, and samples are written only after
 * that.
 */
package com.dranorel.uar4

import android.media.MediaCodec
import android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM
import android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
import android.media.MediaExtractor
import android.media.MediaFormat.*
import android.media.MediaMuxer
import com.dranorel.uar4.videoUtils.CodecSurfaceRenderer
import com.facebook.react.bridge.*

private const val TIMEOUT_US = 10_000L

class VideoComposerModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String = "VideoComposer"

    /** Re-encodes the first video track of inputPath into an upright square MP4 at outputPath. */
    @ReactMethod
    fun cropToSquare(inputPath: String, outputPath: String, promise: Promise) {
        // Runs on the calling thread until the file is done; any exception, such as a missing file
        // or no video track, rejects with code E_CROP.
        try {
            crop(inputPath, outputPath)
            promise.resolve(outputPath)
        } catch (e: Exception) {
            promise.reject("E_CROP", e)
        }
    }

    // All on one thread: the renderer's EGL context is current on the thread that made it.
    private fun crop(inputPath: String, outputPath: String) {
        val extractor = MediaExtractor().apply { setDataSource(inputPath) }
        // first throws when no track's MIME type starts with video/, and that exception reaches
        // the reject path.
        val track = (0 until extractor.trackCount).first { extractor.getTrackFormat(it).getString(KEY_MIME)!!.startsWith("video/") }
        extractor.selectTrack(track)
        val format = extractor.getTrackFormat(track)
        val srcW = format.getInteger(KEY_WIDTH)
        val srcH = format.getInteger(KEY_HEIGHT)
        // Rotation is in degrees and is 0 when the container gives none.
        val rotation = if (format.containsKey(KEY_ROTATION)) format.getInteger(KEY_ROTATION) else 0
        // The renderer's output is size by cropWidth: a square keeps each rotation unstretched.
        val size = minOf(srcW, srcH)
        val encoder = MediaCodec.createEncoderByType(MIMETYPE_VIDEO_AVC)
        encoder.configure(createVideoFormat(MIMETYPE_VIDEO_AVC, size, size).apply {
            setInteger(KEY_COLOR_FORMAT, COLOR_FormatSurface)
            setInteger(KEY_BIT_RATE, 4_000_000)
            setInteger(KEY_FRAME_RATE, 30)
            setInteger(KEY_I_FRAME_INTERVAL, 1)
        }, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        // The input surface is made between configure and start, as MediaCodec requires. The fifth
        // argument is (srcW - size) / 2: for 1920x1080 the size is 1080 and it is 420, half the
        // width left over; for 1080x1920 it is 0.
        val renderer = CodecSurfaceRenderer(encoder.createInputSurface(), srcW, srcH, size, (srcW - size) / 2, size, rotation)
        val decoder = MediaCodec.createDecoderByType(format.getString(KEY_MIME)!!)
        // Decoded frames go straight to the renderer's surface and never pass through byte buffers
        // here.
        decoder.configure(format, renderer.surface, null, 0)
        encoder.start()
        decoder.start()
        val muxer = MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        val info = MediaCodec.BufferInfo()
        var muxerTrack = -1
        var inputDone = false
        var decoderDone = false
        while (true) {
            // Once end of stream is queued, input is skipped by using index -1, so no further
            // buffers are requested.
            val input = if (inputDone) -1 else decoder.dequeueInputBuffer(TIMEOUT_US)
            if (input >= 0) {
                val read = extractor.readSampleData(decoder.getInputBuffer(input)!!, 0)
                // readSampleData gives a negative count at end of stream; the buffer is then
                // queued with size 0 and the end-of-stream flag.
                inputDone = read < 0
                decoder.queueInputBuffer(input, 0, maxOf(read, 0), extractor.sampleTime, if (inputDone) BUFFER_FLAG_END_OF_STREAM else 0)
                extractor.advance()
            }
            val decoded = if (decoderDone) -1 else decoder.dequeueOutputBuffer(info, TIMEOUT_US)
            if (decoded >= 0) {
                // render=true sends the frame to the surface; drawFrame then gets the time in
                // nanoseconds, so 33,333 us becomes 33,333,000.
                decoder.releaseOutputBuffer(decoded, true)
                if (info.size > 0) renderer.drawFrame(info.presentationTimeUs * 1000)
                decoderDone = info.flags and BUFFER_FLAG_END_OF_STREAM != 0
                // In surface mode the encoder has no input buffers, so its end of stream is
                // signalled this way.
                if (decoderDone) encoder.signalEndOfInputStream()
            }
            val encoded = encoder.dequeueOutputBuffer(info, TIMEOUT_US)
            // MediaCodec reports this before the first encoded buffer, so muxerTrack is set and
            // the muxer started before any write.
            if (encoded == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                muxerTrack = muxer.addTrack(encoder.outputFormat)
                muxer.start()
            } else if (encoded >= 0) {
                // Codec-config buffers are skipped because the muxer gets that data from the
                // format passed to addTrack.
                if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 && info.size > 0) {
                    muxer.writeSampleData(muxerTrack, encoder.getOutputBuffer(encoded)!!, info)
                }
                encoder.releaseOutputBuffer(encoded, false)
                // The loop's only exit is the encoder's end-of-stream buffer.
                if (info.flags and BUFFER_FLAG_END_OF_STREAM != 0) break
            }
        }
        decoder.release()
        encoder.release()
        renderer.release()
        // stop writes out the MP4 and needs the muxer to have been started by the format change.
        muxer.stop()
        muxer.release()
        extractor.release()
    }
}
