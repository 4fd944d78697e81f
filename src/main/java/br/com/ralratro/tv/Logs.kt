/*
 * Keeps display records as JSON objects in memory until Sync uploads them; every method holds the
 * object's lock, and Sync reads a copy with pending() and later hands that same list to drop()
 * once the upload has returned.
 */
package br.com.ralratro.tv

import java.time.Instant

import org.json.JSONObject

/** Registro de exibições, guardado até a Sync enviá-lo ao servidor. */
class Logs {
    private val pending = mutableListOf<JSONObject>()

    @Synchronized
    fun add(playlistId: String, mediaId: String, startedAt: Long, endedAt: Long, result: String, error: String? = null) {
        pending += JSONObject()
            .put("playlistId", playlistId).put("mediaId", mediaId)
            .put("startedAt", Instant.ofEpochMilli(startedAt).toString())
            .put("endedAt", Instant.ofEpochMilli(endedAt).toString())
            .put("result", result).put("error", error)
    }

    @Synchronized
    fun pending(): List<JSONObject> = pending.toList()

    @Synchronized
    fun drop(sent: List<JSONObject>) { pending.removeAll(sent) }
}
