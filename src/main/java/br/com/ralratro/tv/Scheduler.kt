package br.com.ralratro.tv

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Escolhe o próximo item da playlist, seguindo do último que deu e voltando ao início: só itens
 * com mídia no manifesto e disponível, dentro do período de datas, dos dias da semana e do horário
 * (no fuso do manifesto).
 */
class Scheduler {
    private var last = -1

    fun next(manifest: Manifest, now: Long, available: (MediaInfo) -> Boolean): PlayItem? {
        val playlist = manifest.playlist ?: return null
        val items = playlist.items
        val local = localNow(manifest, now)
        for (k in 1..items.size) {
            val i = (last + k).mod(items.size)
            val item = items[i]
            val media = manifest.media[item.mediaId] ?: continue
            if (!available(media) || !inForce(item, local)) continue
            last = i
            return PlayItem(playlist, item, media)
        }
        return null
    }

    private fun inForce(item: Item, local: ZonedDateTime): Boolean {
        val date = local.toLocalDate()
        if (item.startDate != null && date < LocalDate.parse(item.startDate)) return false
        if (item.endDate != null && date > LocalDate.parse(item.endDate)) return false
        // daysOfWeek: 0 = domingo ... 6 = sábado; vazio = todos os dias.
        if (item.daysOfWeek.isNotEmpty() && local.dayOfWeek.value % 7 !in item.daysOfWeek) return false
        val time = local.toLocalTime()
        val start = item.startTime?.let { LocalTime.parse(it) }
        val end = item.endTime?.let { LocalTime.parse(it) }
        return when {
            start != null && end != null && end < start -> time >= start || time < end // passa da meia-noite
            else -> (start == null || time >= start) && (end == null || time < end)
        }
    }

    companion object {
        /** Data e hora locais no fuso do manifesto. */
        fun localNow(manifest: Manifest, now: Long): ZonedDateTime =
            Instant.ofEpochMilli(now).atZone(ZoneId.of(manifest.timeZone))
    }
}
