/*
 * start() launches one coroutine on MainScope that runs tick() and then waits up to 60 s or until
 * requestSync() wakes it. Each tick reopens the WebSocket if needed, fetches and saves the
 * manifest, corrects the clock, recomputes the offline lock, fills in missing media and uploads
 * status and pending logs. The manifest, online, lock, unpaired and command flows are what the
 * screen observes. A 401 on the manifest, status, logs or a download clears the pairing and stops
 * the loop.
 */
package br.com.ralratro.tv

import java.io.File
import java.security.MessageDigest
import java.time.Instant

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONArray
import org.json.JSONObject

/**
 * Conversa com o servidor enquanto a TV está vinculada: busca o manifesto (mais ou menos a cada
 * minuto, ou na hora com requestSync), acerta o relógio, baixa as mídias, envia status e logs e
 * recebe comandos pelo WebSocket. Roda no main dispatcher; a rede a Api já leva para IO.
 */
class Sync(private val app: App) {

    private val scope = MainScope()
    private var loop: Job? = null
    /**
     * Conflated, so several requestSync() calls between ticks collapse into a single early
     * wake-up.
     */
    private val wake = Channel<Unit>(Channel.CONFLATED)
    /**
     * Volatile because the WebSocket callbacks run on OkHttp's threads and clear this field there.
     */
    @Volatile private var socket: WebSocket? = null

    /** Diferença entre o relógio do servidor e o daqui. */
    private var offsetMs = 0L

    /**
     * Starts from the saved manifest so playback can begin without network; a saved text that
     * fails to parse gives null.
     */
    private val _manifest = MutableStateFlow(app.prefs.manifestJson?.let { runCatching { Manifest.parse(it) }.getOrNull() })
    val manifest: StateFlow<Manifest?> = _manifest

    private val _online = MutableStateFlow(false)
    val online: StateFlow<Boolean> = _online

    private val _offlineLocked = MutableStateFlow(false)
    val offlineLocked: StateFlow<Boolean> = _offlineLocked

    /**
     * The one-slot buffer lets tryEmit succeed without suspending while a collector is busy.
     */
    private val _unpaired = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val unpaired: SharedFlow<Unit> = _unpaired

    private val _commands = MutableSharedFlow<Command>(extraBufferCapacity = 16)
    val commands: SharedFlow<Command> = _commands

    /** Arquivo e item em exibição, informados pela MainActivity. */
    @Volatile var playingFile: File? = null
    /**
     * The playing item with its start time in epoch ms, which status() reports.
     */
    @Volatile var current: Pair<PlayItem, Long>? = null

    /**
     * Computes the lock from the saved prefs before any tick, with offsetMs still 0, so a TV
     * restarted after a long time offline locks at once.
     */
    init { updateLock() }

    /** Hora corrigida pelo relógio do servidor. */
    fun now(): Long = System.currentTimeMillis() + offsetMs

    fun start() {
        // Keeps a second call from launching a parallel loop.
        if (loop?.isActive == true) return
        loop = scope.launch {
            while (isActive) {
                tick()
                withTimeoutOrNull(60_000) { wake.receive() }
            }
        }
    }

    fun stop() {
        loop?.cancel()
        loop = null
        socket?.close(1000, null)
        socket = null
    }

    fun requestSync() { wake.trySend(Unit) }

    private suspend fun tick() {
        try {
            if (socket == null) socket = app.api.openSocket(listener)
            val raw = app.api.manifest()
            _online.value = true
            // A manifest that fails to parse keeps the previous one, yet the answer still sets
            // online and lastAnswerAt.
            runCatching { Manifest.parse(raw.toString()) }.getOrNull()?.let { m ->
                offsetMs = Instant.parse(m.serverTime).toEpochMilli() - System.currentTimeMillis()
                app.prefs.manifestJson = raw.toString()
                _manifest.value = m
            }
            app.prefs.lastAnswerAt = now()
            updateLock()
            _manifest.value?.let { download(it) }
            app.api.status(status())
            val logs = app.logs.pending()
            // Logs are dropped only after the upload returns; if it throws, they stay for the next
            // tick.
            if (logs.isNotEmpty()) { app.api.logs(JSONArray(logs)); app.logs.drop(logs) }
        } catch (e: UnauthorizedException) {
            unpair()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _online.value = false
        }
        // Runs again after a failed tick so the lock can engage while the server is unreachable.
        updateLock()
    }

    /** Trava quando passou de offlineLockHours desde a última resposta (nunca respondeu: não trava). */
    private fun updateLock() {
        val last = app.prefs.lastAnswerAt
        val hours = _manifest.value?.offlineLockHours ?: 72
        // Example: 72 hours is 259,200,000 ms, so a last answer 73 hours ago locks and one 71
        // hours ago does not; a stored 0 never locks.
        _offlineLocked.value = last > 0 && now() - last > hours * 3_600_000L
    }

    /** Baixa o que falta; arquivo com sha256 diferente do manifesto é apagado. */
    private suspend fun download(m: Manifest) {
        for (media in m.media.values) {
            if (app.store.isAvailable(media)) continue
            val file = app.store.fileFor(media)
            try {
                app.api.download(media.url, file)
                if (withContext(Dispatchers.IO) { sha256(file) } != media.sha256) file.delete()
            } catch (e: UnauthorizedException) {
                // Rethrown so tick() catches it and unpairs.
                throw e
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // fica para a próxima volta (o .part continua de onde parou)
            }
        }
    }

    private fun status(): JSONObject = JSONObject()
        .put("appVersion", BuildConfig.VERSION_NAME)
        .put("manifestVersion", _manifest.value?.version)
        .put("playing", current?.let { (item, startedAt) ->
            JSONObject().put("playlistId", item.playlist.id).put("mediaId", item.media.id)
                .put("startedAt", Instant.ofEpochMilli(startedAt).toString())
        })

    private fun unpair() {
        app.prefs.token = null
        app.prefs.deviceId = null
        _unpaired.tryEmit(Unit)
        // Called from inside the loop's own tick; the cancellation ends the loop at its next
        // suspension.
        stop()
    }

    private val listener = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = runCatching { JSONObject(text) }.getOrNull() ?: return
            if (msg.optString("type") == "screenshot") _commands.tryEmit(Command.Screenshot(msg.getString("requestId")))
        }

        // The identity check keeps a late callback from an older socket from clearing a newer one.
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { if (socket === webSocket) socket = null }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { if (socket === webSocket) socket = null }
    }

    private fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) { val n = input.read(buf); if (n < 0) break; md.update(buf, 0, n) }
        }
        // Two lowercase hex digits per byte, the form compared with the manifest's sha256.
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
