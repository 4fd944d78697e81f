/*
 * Stand-in for the panel's backend server, which cannot be had here (see README). It runs on
 * okhttp's mockwebserver3 and answers every endpoint that the app's Api calls, from its own state
 * and a data folder: pairing, the device's manifest built from programme.json and the media files
 * beside it, media downloads with Range, status, logs, screenshots, the app record and the
 * WebSocket. The panel's part is typed on its console (pair CODE, screenshot, revoke); tests call
 * the same functions.
 */
package backend

import java.io.File
import java.net.InetAddress
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.Buffer

import org.json.JSONObject

class Backend(private val data: File, private val pairingSeconds: Long = 300) : Dispatcher() {

    private class Pairing(val id: String, val code: String, val secret: String, val expiresAt: Instant) {
        var token: String? = null
        var deviceId: String? = null
        var delivered = false
    }

    private val server = MockWebServer().also { it.dispatcher = this }
    private val pairings = ConcurrentHashMap<String, Pairing>()
    private val devices = ConcurrentHashMap<String, String>() // token -> deviceId
    private val sockets = CopyOnWriteArrayList<WebSocket>()
    private val shots = File(System.getProperty("java.io.tmpdir"), "backend-screenshots").apply { mkdirs() }

    val statuses = CopyOnWriteArrayList<JSONObject>()
    val logs = CopyOnWriteArrayList<JSONObject>()
    /** requestId -> JPEG file saved, or the error text the TV sent. */
    val screenshots = ConcurrentHashMap<String, String>()

    val url: String get() = "http://127.0.0.1:${server.port}"

    fun start(port: Int = 0) = server.start(InetAddress.getByName("127.0.0.1"), port)

    fun stop() = server.close()

    /** The panel confirms a code: the pairing is paired at its next poll. */
    fun pair(code: String): Boolean {
        val p = pairings.values.find { it.code == code.uppercase() && it.token == null && Instant.now() < it.expiresAt } ?: return false
        p.deviceId = "tv-" + UUID.randomUUID().toString().take(8)
        p.token = UUID.randomUUID().toString()
        devices[p.token!!] = p.deviceId!!
        return true
    }

    /** Pushes a screenshot request to every connected TV; answers its requestId. */
    fun screenshot(): String {
        val id = UUID.randomUUID().toString()
        sockets.forEach { it.send(JSONObject().put("type", "screenshot").put("requestId", id).toString()) }
        return id
    }

    /** Revokes every device token: their next call gets 401. */
    fun revoke() {
        devices.clear()
        sockets.forEach { it.close(1000, "revogado") }
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val seg = request.url.pathSegments
        val body = request.body?.utf8().orEmpty()
        return try { route(request, seg, body) } catch (e: Exception) { error(500, e.toString()) }
    }

    private fun route(request: RecordedRequest, seg: List<String>, body: String): MockResponse =
        when {
            request.url.encodedPath == "/api/pairing" && request.method == "POST" -> {
                val p = Pairing(UUID.randomUUID().toString(), code(), UUID.randomUUID().toString(), Instant.now().plusSeconds(pairingSeconds))
                pairings[p.id] = p
                println("código de vínculo: ${p.code}")
                json(JSONObject().put("id", p.id).put("code", p.code).put("qrUrl", "$url/painel/vincular?codigo=${p.code}")
                    .put("expiresAt", p.expiresAt.toString()).put("pollSecret", p.secret))
            }
            seg.size == 4 && seg[1] == "pairing" && seg[3] == "poll" -> poll(pairings[seg[2]], body)
            seg.size >= 3 && seg[0] == "api" && seg[1] == "device" -> device(request, seg.drop(2), body)
            else -> error(404, "não encontrado")
        }

    private fun poll(p: Pairing?, body: String): MockResponse {
        if (p == null) return error(404, "pareamento não encontrado")
        if (runCatching { JSONObject(body).getString("pollSecret") }.getOrNull() != p.secret) return error(403, "segredo inválido")
        val status = JSONObject()
        when {
            p.delivered -> status.put("status", "delivered")
            p.token != null -> { p.delivered = true; status.put("status", "paired").put("token", p.token).put("deviceId", p.deviceId) }
            Instant.now() > p.expiresAt -> status.put("status", "expired")
            else -> status.put("status", "pending")
        }
        return json(status)
    }

    private fun device(request: RecordedRequest, path: List<String>, body: String): MockResponse {
        val token = request.headers["Authorization"]?.removePrefix("Bearer ") ?: request.url.queryParameter("token")
        val deviceId = token?.let { devices[it] } ?: return error(401, "token inválido")
        return when (path[0]) {
            "manifest" -> json(manifest(deviceId))
            "ws" -> MockResponse.Builder().webSocketUpgrade(socketListener).build()
            "status" -> { statuses += JSONObject(body); println("status $deviceId: $body"); json(JSONObject()) }
            "logs" -> {
                val list = JSONObject(body).getJSONArray("logs")
                for (i in 0 until list.length()) logs += list.getJSONObject(i)
                println("logs $deviceId: $list")
                json(JSONObject())
            }
            "app" -> json(JSONObject(File(data, "app.json").readText()))
            "screenshots" -> screenshotUpload(path[1], request, body)
            "media" -> media(path[1], request.headers["Range"])
            else -> error(404, "não encontrado")
        }
    }

    /** The programme file plus what the server computes: device id, media hashes, version, time. */
    private fun manifest(deviceId: String): JSONObject {
        val text = File(data, "programme.json").readText()
        val m = JSONObject(text)
        val digest = MessageDigest.getInstance("SHA-256").apply { update(text.toByteArray()) }
        val media = m.getJSONArray("media")
        for (i in 0 until media.length()) {
            val o = media.getJSONObject(i)
            val bytes = File(data, o.getString("file")).readBytes()
            val sha = sha256(bytes)
            digest.update(sha.toByteArray())
            o.put("sha256", sha).put("sizeBytes", bytes.size).put("url", "/api/device/media/${o.getString("id")}")
        }
        m.getJSONObject("device").put("id", deviceId)
        return m.put("version", hex(digest.digest()).take(12)).put("serverTime", Instant.now().toString())
    }

    private fun media(id: String, range: String?): MockResponse {
        val media = JSONObject(File(data, "programme.json").readText()).getJSONArray("media")
        val entry = (0 until media.length()).map { media.getJSONObject(it) }.find { it.getString("id") == id }
            ?: return error(404, "mídia não encontrada")
        val bytes = File(data, entry.getString("file")).readBytes()
        val from = range?.removePrefix("bytes=")?.substringBefore('-')?.toLongOrNull()
            ?: return MockResponse.Builder().body(Buffer().write(bytes)).build()
        if (from >= bytes.size) return MockResponse.Builder().code(416).addHeader("Content-Range", "bytes */${bytes.size}").build()
        return MockResponse.Builder().code(206).addHeader("Content-Range", "bytes $from-${bytes.size - 1}/${bytes.size}")
            .body(Buffer().write(bytes, from.toInt(), bytes.size - from.toInt())).build()
    }

    private fun screenshotUpload(requestId: String, request: RecordedRequest, body: String): MockResponse {
        val type = request.headers["Content-Type"].orEmpty()
        if (type.startsWith("multipart/")) {
            val part = MultipartReader(request.body!!.toByteArray().toResponseBody(type.toMediaType())).nextPart()
                ?: return error(400, "sem arquivo")
            val file = File(shots, "$requestId.jpg")
            file.writeBytes(part.body.readByteArray())
            screenshots[requestId] = file.path
            println("captura $requestId salva em ${file.path}")
        } else {
            screenshots[requestId] = "erro: " + JSONObject(body).optString("error")
            println("captura $requestId falhou: ${JSONObject(body).optString("error")}")
        }
        return json(JSONObject())
    }

    private val socketListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) { sockets += webSocket }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { sockets -= webSocket; webSocket.close(1000, null) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { sockets -= webSocket }
    }

    private fun code() = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("")

    private fun json(obj: JSONObject, code: Int = 200) =
        MockResponse.Builder().code(code).addHeader("Content-Type", "application/json").body(obj.toString()).build()

    private fun error(code: Int, message: String) = json(JSONObject().put("error", message), code)

    private fun sha256(bytes: ByteArray) = hex(MessageDigest.getInstance("SHA-256").digest(bytes))

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
}

/** Console: `Backend PORT DATA_FOLDER`, then the panel's commands on standard input. */
fun main(args: Array<String>) {
    val backend = Backend(File(args.getOrElse(1) { "stubs/data" }))
    backend.start(args.getOrNull(0)?.toInt() ?: 8080)
    println("backend em ${backend.url}; comandos: pair CÓDIGO, screenshot, revoke")
    generateSequence(::readLine).forEach { line ->
        val words = line.trim().split(Regex("\\s+"))
        when (words[0]) {
            "pair" -> println(if (backend.pair(words.getOrElse(1) { "" })) "TV vinculada" else "código desconhecido ou expirado")
            "screenshot" -> println("captura pedida: ${backend.screenshot()}")
            "revoke" -> { backend.revoke(); println("tokens revogados") }
            "" -> Unit
            else -> println("comandos: pair CÓDIGO, screenshot, revoke")
        }
    }
    Thread.currentThread().join()
}
