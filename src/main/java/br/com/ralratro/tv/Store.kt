package br.com.ralratro.tv

import java.io.File

/** Arquivos de mídia baixados, nomeados pelo sha256. */
class Store(private val dir: File) {
    fun fileFor(media: MediaInfo): File = File(dir, media.sha256)

    /** O arquivo está lá, com o tamanho do manifesto. */
    fun isAvailable(media: MediaInfo): Boolean = fileFor(media).let { it.isFile && it.length() == media.sizeBytes }
}
