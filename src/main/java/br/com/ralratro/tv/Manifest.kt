/*
 * Turns the manifest JSON text into an immutable tree of data classes that the panel reads. parse
 * starts from the root object, reads the required device block, and builds the optional playlist
 * and ticker blocks. It also turns the required media array into a map keyed by id. Missing
 * required keys make org.json throw JSONException. Optional keys fall back to defaults such as
 * landscape orientation, America/Sao_Paulo and 72 offline lock hours. The str helper keeps
 * nullable text fields null when the key is absent or holds JSON null.
 */
package br.com.ralratro.tv

import org.json.JSONObject

/**
 * Conteúdo que o painel está exibindo agora: dados do aparelho, playlist
 * (itens de mídia com data, dias da semana e período do dia opcionais),
 * ticker e o catálogo de mídias indexado por id.
 */
data class Manifest(
    val version: String,
    val serverTime: String,
    val deviceId: String,
    val deviceName: String,
    val orientation: String,
    val companyName: String,
    /** Fuso do mostrador (IANA). */
    val timeZone: String,
    val exitPassword: String?,
    val suspended: Boolean,
    val offlineLockHours: Int = 72,
    val supportContact: String,
    val playlist: Playlist?,
    val ticker: Ticker?,
    val media: Map<String, MediaInfo>,
) {
    /**
     * parse is the only way the shown code builds a Manifest from text.
     */
    companion object {
        /** Campo ausente ou null no JSON vira null. */
        private fun str(j: JSONObject, key: String): String? =
            if (j.has(key) && !j.isNull(key)) j.optString(key) else null

        /**
         * Fails with JSONException on malformed JSON or a missing version, serverTime, device,
         * media or required item and media field.
         */
        fun parse(raw: String): Manifest {
            val root = JSONObject(raw)
            val device = root.getJSONObject("device")

            // A missing playlist, or one that is not an object, leaves playlist null, but when it
            // is present its items array, id and name are required.
            val playlist = root.optJSONObject("playlist")?.let { p ->
                val itemsArr = p.getJSONArray("items")
                Playlist(
                    id = p.getString("id"),
                    name = p.getString("name"),
                    items = (0 until itemsArr.length()).map { i ->
                        val o = itemsArr.getJSONObject(i)
                        // A missing daysOfWeek gives an empty list, and each entry must read as an
                        // int or getInt throws.
                        val daysArr = o.optJSONArray("daysOfWeek")
                        // isNull is also true when the key is absent, so an item without
                        // durationSec gets null instead of failing.
                        Item(
                            mediaId = o.getString("mediaId"),
                            // Pode vir null: item sem duração definida.
                            durationSec = if (o.isNull("durationSec")) null else o.getInt("durationSec"),
                            startDate = str(o, "startDate"),
                            endDate = str(o, "endDate"),
                            daysOfWeek = daysArr?.let { a -> (0 until a.length()).map { a.getInt(it) } }
                                ?: emptyList(),
                            startTime = str(o, "startTime"),
                            endTime = str(o, "endTime"),
                        )
                    },
                )
            }

            // A missing colors object is replaced by an empty one so all three color defaults
            // apply, and accentColor is read from the "secondary" key.
            val ticker = root.optJSONObject("ticker")?.let { t ->
                val colors = t.optJSONObject("colors") ?: JSONObject()
                // A missing text becomes "", while a missing tempC or code in weather reads as 0
                // and a missing isDay stays null.
                Ticker(
                    text = t.optString("text"),
                    showClock = t.optBoolean("showClock"),
                    weather = t.optJSONObject("weather")?.let { w ->
                        Weather(
                            city = w.optString("city"), tempC = w.optInt("tempC"),
                            code = w.optInt("code"),
                            isDay = if (w.has("isDay")) w.optBoolean("isDay") else null,
                        )
                    },
                    logoMediaId = str(t, "logoMediaId"),
                    primaryColor = colors.optString("primary", "#0a55f0"),
                    accentColor = colors.optString("secondary", "#ffcc00"),
                    textColor = colors.optString("text", "#ffffff"),
                )
            }

            // Suspension is signalled only by the presence of this object, so
            // {"suspended":{"contact":" "},"supportContact":"x"} gives suspended true and contact
            // "x".
            val suspendedJson = root.optJSONObject("suspended")
            val mediaArr = root.getJSONArray("media")
            // Without a company object, companyName is the empty string.
            return Manifest(
                version = root.getString("version"),
                serverTime = root.getString("serverTime"),
                deviceId = device.getString("id"),
                deviceName = device.getString("name"),
                orientation = device.optString("orientation", "landscape"),
                companyName = root.optJSONObject("company")?.optString("name") ?: "",
                timeZone = root.optString("timeZone", "America/Sao_Paulo"),
                exitPassword = str(root, "exitPassword"),
                suspended = suspendedJson != null,
                offlineLockHours = root.optInt("offlineLockHours", 72),
                // Preferimos o suspended.contact e caímos no supportContact da raiz
                // quando ele falta ou vem em branco.
                supportContact = suspendedJson?.optString("contact")?.takeIf { it.isNotBlank() }
                    ?: root.optString("supportContact"),
                playlist = playlist,
                ticker = ticker,
                media = (0 until mediaArr.length()).map { i ->
                    val o = mediaArr.getJSONObject(i)
                    // All six media fields are required, and after associateBy a repeated id keeps
                    // only the last entry in array order.
                    MediaInfo(
                        id = o.getString("id"), kind = o.getString("kind"),
                        mime = o.getString("mime"), sha256 = o.getString("sha256"),
                        sizeBytes = o.getLong("sizeBytes"), url = o.getString("url"),
                    )
                }.associateBy { it.id },
            )
        }
    }
}

/**
 * Items keep the order of the JSON array.
 */
data class Playlist(val id: String, val name: String, val items: List<Item>)

/**
 * Uma linha da playlist. [daysOfWeek] vazio quando o JSON não traz a lista.
 */
data class Item(
    val mediaId: String, val durationSec: Int?,
    val startDate: String?, val endDate: String?, val daysOfWeek: List<Int>,
    val startTime: String?, val endTime: String?,
)

/**
 * Colors stay as raw strings, with no parsing or validation here.
 */
data class Ticker(
    val text: String, val showClock: Boolean,
    val weather: Weather?, val logoMediaId: String?,
    val primaryColor: String, val accentColor: String, val textColor: String,
)

/**
 * isDay null means the weather object had no isDay key.
 */
data class Weather(val city: String, val tempC: Int, val code: Int, val isDay: Boolean?)

/**
 * sha256, url and sizeBytes are copied as given, and parse does no checks on them.
 */
data class MediaInfo(
    val id: String, val kind: String, val mime: String,
    val sha256: String, val sizeBytes: Long, val url: String,
)
