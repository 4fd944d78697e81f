package br.com.ralratro.tv

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cliente do backend. Reaproveita o mesmo OkHttp para tudo - requisicoes e WebSocket.
 */
class Api(private val prefs: Prefs) {

    val baseUrl = System.getProperty("server.url") ?: BuildConfig.SERVER_URL
    private val json = "application/json".toMediaType()
    private val userAgent = "RalraTroTV/${BuildConfig.VERSION_NAME}"

    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .pingInterval(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    private fun request(path: String, auth: Boolean = true): Request.Builder {
        val builder = Request.Builder()
            .url(if (path.startsWith("http")) path else baseUrl + path)
            .header("User-Agent", userAgent)
        if (auth) prefs.token?.let { builder.header("Authorization", "Bearer $it") }
        return builder
    }

    private suspend fun call(req: Request): JSONObject = withContext(Dispatchers.IO) {
        client.newCall(req).execute().use { parse(it) }
    }

    private fun parse(res: Response): JSONObject {
        val body = res.body.string()
        if (res.code == 401) throw UnauthorizedException()
        if (!res.isSuccessful) {
            val msg = runCatching { JSONObject(body).optString("error") }.getOrNull() ?: ""
            throw HttpException(res.code, msg.ifEmpty { "HTTP ${res.code}" })
        }
        return if (body.isBlank()) JSONObject() else JSONObject(body)
    }

    private fun body(obj: JSONObject) = obj.toString().toRequestBody(json)

    // ---------- Pareamento ----------

    suspend fun createPairing(): JSONObject =
        call(request("/api/pairing", auth = false).post("".toRequestBody(json)).build())

    suspend fun pollPairing(id: String, secret: String): JSONObject =
        call(
            request("/api/pairing/$id/poll", auth = false)
                .post(body(JSONObject().put("pollSecret", secret)))
                .build(),
        )

    // ---------- Dispositivo ----------

    suspend fun manifest(): JSONObject = call(request("/api/device/manifest").get().build())

    suspend fun status(status: JSONObject): JSONObject =
        call(request("/api/device/status").post(body(status)).build())

    suspend fun logs(logs: JSONArray): JSONObject =
        call(request("/api/device/logs").post(body(JSONObject().put("logs", logs))).build())

    suspend fun appInfo(): JSONObject = call(request("/api/device/app").get().build())

    suspend fun uploadScreenshot(requestId: String, jpeg: ByteArray) {
        val multipart = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                "file", "captura.jpg",
                jpeg.toRequestBody("image/jpeg".toMediaType()),
            )
            .build()
        call(request("/api/device/screenshots/$requestId").post(multipart).build())
    }

    suspend fun screenshotError(requestId: String, error: String) {
        call(
            request("/api/device/screenshots/$requestId")
                .post(body(JSONObject().put("error", error)))
                .build(),
        )
    }

    /**
     * Baixa algo da API para um arquivo. Continua de onde parou (HTTP Range).
     */
    suspend fun download(url: String, dest: File, onProgress: (Long) -> Unit = {}) {
        withContext(Dispatchers.IO) {
            val part = File(dest.path + ".part")
            val resume = if (part.exists()) part.length() else 0L

            val builder = request(url).get()
            if (resume > 0) builder.header("Range", "bytes=$resume-")
            client.newCall(builder.build()).execute().use { res ->
                if (res.code == 401) throw UnauthorizedException()
                if (res.code == 416) { part.delete(); throw IOException("download reiniciado") }
                if (!res.isSuccessful) throw HttpException(res.code, "download falhou: HTTP ${res.code}")

                val append = res.code == 206
                res.body.byteStream().use { input ->
                    FileOutputStream(part, append).use { out ->
                        val buf = ByteArray(64 * 1024)
                        var read: Int
                        var total = if (append) resume else 0L
                        while (input.read(buf).also { read = it } >= 0) {
                            out.write(buf, 0, read)
                            total += read
                            onProgress(total)
                        }
                    }
                }
            }
            if (!part.renameTo(dest)) throw IOException("n\u00e3o foi poss\u00edvel salvar ${dest.name}")
        }
    }

    // ---------- WebSocket ----------

    fun openSocket(listener: WebSocketListener): WebSocket? {
        val token = prefs.token ?: return null
        val wsUrl = baseUrl.replaceFirst("http", "ws") + "/api/device/ws?token=$token"
        return client.newWebSocket(
            Request.Builder().url(wsUrl).header("User-Agent", userAgent).build(),
            listener,
        )
    }
}
