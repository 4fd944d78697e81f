package br.com.ralratro.tv

/** Um item da playlist pronto para tocar, com a mídia dele. */
class PlayItem(val playlist: Playlist, val item: Item, val media: MediaInfo)
