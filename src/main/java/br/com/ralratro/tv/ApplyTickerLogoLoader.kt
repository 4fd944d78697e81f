/*
 * Decodes the media's stored file through activity.decode with 600, and may return null.
 */
package br.com.ralratro.tv

import android.graphics.Bitmap

class ApplyTickerLogoLoader(private val activity: MainActivity, private val info: MediaInfo) {
    suspend operator fun invoke(): Bitmap? = activity.decode(activity.app.store.fileFor(info), 600)
}
