/*
 * Decodes the item's media file through decodeForDisplay; ShowImageAction calls it on
 * Dispatchers.IO when no pair was preloaded.
 */
package br.com.ralratro.tv

class ShowImageBitmaps(private val activity: MainActivity, private val item: PlayItem) {
    suspend operator fun invoke() = activity.decodeForDisplay(activity.app.store.fileFor(item.media))
}
