package br.com.ralratro.tv

/** Um item da playlist pronto para tocar, com a mídia dele. */
class PlayItem(val playlist: Playlist, val item: Item, val media: MediaInfo) {
    /** Tempo de exibição de imagem: durationSec, ou 10 s quando não vem. */
    val durationMs: Long get() = (item.durationSec ?: 10) * 1000L
}
