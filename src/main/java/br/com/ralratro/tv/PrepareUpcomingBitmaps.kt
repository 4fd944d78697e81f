/*
 * Decodes the next play item's stored media file through activity.decodeForDisplay.
 */
package br.com.ralratro.tv

class PrepareUpcomingBitmaps(private val activity: MainActivity, private val next: PlayItem) {
    suspend operator fun invoke() = activity.decodeForDisplay(activity.app.store.fileFor(next.media))
}
