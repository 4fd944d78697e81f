package br.com.ralratro.tv

import android.graphics.Bitmap
import android.view.View

import kotlin.Pair

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class ShowImageAction(private val preloaded: Pair<Bitmap, Bitmap>?, private val activity: MainActivity, private val item: PlayItem) {
    suspend operator fun invoke() {
        // se o par já veio decodificado, não abre o arquivo de novo
        val bmp = preloaded ?: withContext(Dispatchers.IO) {
            ShowImageBitmaps(activity, item)()
        }
        // A null decode ends the item as failed instead of showing nothing.
        if (bmp == null) { activity.finishItem("failed", "imagem não pôde ser aberta"); return }
        // Second bitmap fills the blurred background view, first the foreground image.
        activity.imageBlur.setImageBitmap(bmp.second); activity.image.setImageBitmap(bmp.first)
        activity.imageBlur.visibility = View.VISIBLE; activity.image.visibility = View.VISIBLE
        // se o ExoPlayer tocava e o próximo item não está nele, pausa durante a imagem
        val active = activity.player
        if (active?.isPlaying == true && activity.upcoming?.inPlayer != true) active.pause()
        // Missing duration defaults to 10 s; durationSec 15 waits 15000 ms.
        delay((item.item.durationSec ?: 10) * 1000L)
        activity.finishItem("complete")
    }
}
