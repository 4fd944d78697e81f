package br.com.ralratro.tv

import android.graphics.SurfaceTexture
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaFormat
import android.view.Surface

import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil

import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * Stand-in for the TV's H.264 decoder and display surface, which Robolectric lacks: a pass-through
 * decoder registered with Robolectric's codec shadows and a Surface made from a SurfaceTexture, so
 * that ExoPlayer renders frames (and reports the first one) under the runner and the tests.
 */
object VideoHost {
    private const val NAME = "standin.avc.decoder"

    fun install() {
        MediaCodecUtil.clearDecoderInfoCache()
        val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
            .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
            .build()
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(NAME).setCapabilities(caps).build())
        ShadowMediaCodec.addDecoder(NAME, ShadowMediaCodec.CodecConfig(1 shl 16, 1 shl 16) { input, output -> output.put(input) })
    }

    fun attach(player: ExoPlayer) = player.setVideoSurface(Surface(SurfaceTexture(0)))
}
