/*
 * Runs a kiosk screen with two modes, chosen in onStart by whether a token is stored. With no
 * token it shows a pairing code and polls until the TV is paired. With a token it follows the
 * manifest flow from app.sync and plays images and videos through one ExoPlayer, while also
 * drawing a ticker bar, rotating the canvas for portrait, and showing blocked or empty screens. In
 * playback, playNext picks an item, begin records it, showImage or showVideo displays it, and
 * prepareUpcoming preloads the next one; finishItem and onGaplessTransition log the ended item and
 * advance. The state in playing, upcoming, firstFrameReady and the jobs is changed only from
 * MainScope coroutines and main-thread callbacks, and stopPlayback resets all of it when the
 * activity stops.
 */
package br.com.ralratro.tv

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.text.InputType
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.PixelCopy
import android.view.SurfaceView
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Instant
import java.time.format.DateTimeFormatter

import kotlin.math.max

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Tela principal: vinculação da TV e reprodução da programação (imagens e vídeos),
 * com o próximo item pré-carregado enquanto o atual toca.
 */
class MainActivity : Activity() {

    /**
     * Main-thread scope for every coroutine here, so views and playback state can be touched
     * directly; it is cancelled in onDestroy.
     */
    private val scope = MainScope()
    private val scheduler = Scheduler()
    private val clockFmt = DateTimeFormatter.ofPattern("HH:mm")

    internal val app get() = application as App

    // ---- views ----
    private lateinit var pairingView: View
    private lateinit var stage: FrameLayout
    private lateinit var canvasView: LinearLayout
    internal lateinit var image: ImageView
    internal lateinit var imageBlur: ImageView
    private lateinit var video: PlayerView
    private lateinit var empty: View
    internal lateinit var suspendedView: View
    private lateinit var tickerBar: LinearLayout
    private lateinit var tickerLogoBox: View
    private lateinit var tickerLogo: ImageView
    private lateinit var tickerText: MarqueeView
    private lateinit var tickerWeather: TextView
    private lateinit var tickerClock: TextView
    /**
     * Id of the logo last sent to tickerLogo, so applyTicker reloads the bitmap only when the logo
     * media changes.
     */
    private var tickerLogoId: String? = null

    // ---- estado ----
    internal var player: ExoPlayer? = null
    /**
     * Polling loop of the pairing screen; it is cancelled by showPlayer, onStop and each new
     * showPairing.
     */
    private var pairingJob: Job? = null
    private var itemJob: Job? = null      // imagem atual / nova tentativa sem programação
    private var prepareJob: Job? = null   // pré-carregamento do próximo item
    /**
     * Clock tick plus the manifest and offline-lock collectors; they are replaced as a group by
     * showPlayer and cleared by stopPlayback.
     */
    private var playerJobs = listOf<Job>()

    /**
     * Orientation last laid out; it is set back to null in stopPlayback so the next manifest lays
     * the canvas out again.
     */
    private var appliedLook: String? = null

    /** Item em exibição. */
    internal var playing: PlayItem? = null
    /**
     * Start time on the app.sync.now() clock, written to the playback log when the item ends.
     */
    private var playingStartedAt = 0L

    /**
     * Próximo item já preparado: vídeo colocado no player (inPlayer=true) ou
     * bitmaps de imagem já decodificados.
     */
    internal data class Upcoming(
        val item: PlayItem,
        val manifestVersion: String,
        val bitmaps: Pair<Bitmap, Bitmap>? = null,
        val inPlayer: Boolean = false,
    )
    /**
     * At most one preloaded item; it is valid only for the manifest version it was built from (see
     * validUpcoming).
     */
    internal var upcoming: Upcoming? = null

    /**
     * Set by onRenderedFirstFrame and reset before new media is loaded; showVideo uses it to
     * decide whether images can be hidden at once.
     */
    private var firstFrameReady = false
    /**
     * Counter appended to media ids so the same file queued twice gets distinct ids, e.g. "abc#0"
     * then "abc#1".
     */
    private var mediaSeq = 0

    private var exitDialog: AlertDialog? = null

    /**
     * Binds the views, fills the static texts and starts the control service. The two collectors
     * below live until onDestroy, unlike the player jobs that stop and start with visibility.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        pairingView = findViewById(R.id.pairing)
        stage = findViewById(R.id.stage)
        canvasView = findViewById(R.id.canvas)
        image = findViewById(R.id.image)
        imageBlur = findViewById(R.id.imageBlur)
        video = findViewById(R.id.video)
        empty = findViewById(R.id.empty)
        suspendedView = findViewById(R.id.suspended)
        tickerBar = findViewById(R.id.tickerBar)
        tickerLogoBox = findViewById(R.id.tickerLogoBox)
        tickerLogo = findViewById(R.id.tickerLogo)
        tickerText = findViewById(R.id.tickerText)
        tickerWeather = findViewById(R.id.tickerWeather)
        tickerClock = findViewById(R.id.tickerClock)

        // Builds the suspended title with only its second word in cyan; showBlocked later rewrites
        // this text for both blocked cases.
        findViewById<TextView>(R.id.suspendedTitle).text = SpannableStringBuilder().apply {
            append("Serviço ")
            append("suspenso", ForegroundColorSpan(getColor(R.color.cyan)), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        findViewById<TextView>(R.id.title).text = SpannableStringBuilder().apply {
            append("Vincule ")
            append("esta TV", ForegroundColorSpan(getColor(R.color.cyan)), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        findViewById<TextView>(R.id.panelUrl).text = BuildConfig.PANEL_URL
        buildSteps()

        app.startControlService()

        scope.launch { app.sync.unpaired.collect(ShowPairingCollector(this@MainActivity)) }
        scope.launch { app.sync.commands.collect(CommandCollector(this@MainActivity)) }
    }

    /**
     * Marks the activity visible and puts the device in kiosk mode, then opens the pairing or the
     * player screen depending on whether a token is stored.
     */
    override fun onStart() {
        super.onStart()
        app.activityVisible = true
        // Frame capture has to draw views, so the provider switches to the main thread; any
        // failure becomes a null frame instead of an exception.
        app.ownFrameProvider = { withContext(Dispatchers.Main) { runCatching { OnStartCapture(this@MainActivity)() }.getOrNull() } }
        DeviceOwner.applyKiosk(this)
        hideSystemUi()
        askOverlayPermissionOnce()
        if (app.prefs.token == null) showPairing() else showPlayer()
    }

    /**
     * Stopping logs the current item as interrupted and releases the player; the next onStart
     * builds a new one through showPlayer.
     */
    override fun onStop() {
        super.onStop()
        app.activityVisible = false
        app.ownFrameProvider = null
        pairingJob?.cancel()
        stopPlayback(interrupted = true)
    }

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
    }

    // ---- vinculação ----

    private fun buildSteps() {
        // Adds three numbered rows, each a cyan step number in a 28 dp badge followed by the
        // instruction text.
        val box = findViewById<LinearLayout>(R.id.steps)
        listOf("Entre com seu usuário e senha", "Informe o código abaixo", "Escolha o local e confirme o vínculo")
            .forEachIndexed { i, text ->
                val row = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(0, dp(5), 0, dp(5))
                }
                row.addView(TextView(this).apply {
                    this.text = (i + 1).toString()
                    setTextColor(getColor(R.color.cyan))
                    textSize = 15f
                    gravity = Gravity.CENTER
                    setTypeface(typeface, Typeface.BOLD)
                    setBackgroundResource(R.drawable.bg_step)
                }, LinearLayout.LayoutParams(dp(28), dp(28)))
                row.addView(TextView(this).apply {
                    this.text = text
                    setTextColor(Color.WHITE)
                    textSize = 16f
                    setPadding(dp(16), 0, 0, 0)
                })
                box.addView(row)
            }
    }

    /**
     * Clears the previous code and adds one 54×60 dp box per character, so a code of any length
     * renders as that many boxes.
     */
    private fun showCode(code: String) {
        val row = findViewById<LinearLayout>(R.id.code)
        row.removeAllViews()
        code.forEach { ch ->
            row.addView(TextView(this).apply {
                text = ch.toString()
                textSize = 34f
                gravity = Gravity.CENTER
                setTextColor(getColor(R.color.cyan))
                setTypeface(typeface, Typeface.BOLD)
                setBackgroundResource(R.drawable.bg_code_box)
            }, LinearLayout.LayoutParams(dp(54), dp(60)).apply { marginEnd = dp(8) })
        }
    }

    private fun setConnection(connected: Boolean) {
        // Green dot when the last request succeeded, red when it failed.
        findViewById<ImageView>(R.id.connDot).setColorFilter(Color.parseColor(if (connected) "#22C55E" else "#EF4444"))
        findViewById<TextView>(R.id.connText).text =
            if (connected) "Conectado ao servidor" else "Sem conexão com o servidor"
    }

    /** Reinicia o pareamento: gera um código, consulta o status e recria o código 5s após expirar. */
    internal fun showPairing() {
        // Playback and sync are stopped first, so no content or sync keeps running behind the
        // pairing screen.
        stopPlayback(interrupted = true)
        app.sync.stop()
        stage.visibility = View.GONE
        pairingView.visibility = View.VISIBLE

        pairingJob?.cancel()
        pairingJob = scope.launch {
            while (isActive) {
                // If creating a code fails, the dot turns red and a new attempt is made every 5 s
                // until one succeeds.
                val created = try { app.api.createPairing().also { setConnection(true) } }
                catch (e: Exception) { setConnection(false); delay(5000); continue }

                showCode(created.getString("code"))
                findViewById<ImageView>(R.id.qr).setImageBitmap(Qr.encode(created.getString("qrUrl"), 600))

                // Polls every 3 s until 5 s after expiry. With expiresAt = T ms, a poll can still
                // start just before T + 5000, because each loop waits first and then checks.
                val expiresAt = Instant.parse(created.getString("expiresAt")).toEpochMilli()
                while (isActive && System.currentTimeMillis() < expiresAt + 5_000) {
                    delay(3_000)
                    // A failed poll gives null, which falls into the else branch, so polling
                    // simply continues.
                    val poll = try { app.api.pollPairing(created.getString("id"), created.getString("pollSecret")).also { setConnection(true) } }
                    catch (e: Exception) { setConnection(false); null }

                    when (poll?.optString("status")) {
                        "paired" -> {
                            // The credentials are saved before showPlayer, which reads the token
                            // indirectly through sync. showPlayer cancels this very job, so return
                            // must follow with no suspension in between.
                            app.prefs.token = poll.getString("token")
                            app.prefs.deviceId = poll.getString("deviceId")
                            showPlayer()
                            return@launch
                        }
                        "delivered", "expired" -> break // o loop externo recria o código
                        else -> Unit
                    }
                }
            }
        }
    }

    /**
     * Switches from pairing to playback. It can run again after each onStart, so it cancels its
     * own earlier jobs before starting new ones.
     */
    private fun showPlayer() {
        pairingJob?.cancel()
        pairingView.visibility = View.GONE
        stage.visibility = View.VISIBLE
        app.sync.start()

        // Cancelling the previous jobs keeps repeated calls from stacking duplicate collectors and
        // clocks.
        playerJobs.forEach { it.cancel() }
        playerJobs = listOf(
            scope.launch { while (isActive) { tickClock(); delay(1000) } },
            scope.launch { app.sync.manifest.collect(ShowPlayerManifestCollector(this@MainActivity)) },
            scope.launch { app.sync.offlineLocked.collect(ShowPlayerBlockedCollector(this@MainActivity)) },
        )

        // The player is built lazily; stopPlayback releases it and sets it to null, so it is
        // rebuilt after every stop and start.
        if (player == null) {
            player = ExoPlayer.Builder(this).build().also { p ->
                p.volume = 0f // vídeo da programação é exibido sem som
                p.addListener(object : Player.Listener {
                    override fun onRenderedFirstFrame() {
                        firstFrameReady = true
                        // A video preloaded paused behind an image also renders a first frame;
                        // images are hidden only when the item now playing is a video.
                        if (playing?.media?.kind == "video") hideImages()
                    }
                    override fun onMediaItemTransition(item: MediaItem?, reason: Int) {
                        // O player passou sozinho para o item pré-carregado na fila.
                        if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO && playing?.media?.kind == "video") {
                            // Posted so the queue is edited after this callback returns, not from
                            // inside the player's listener.
                            stage.post { onGaplessTransition() }
                        }
                    }
                    override fun onPlaybackStateChanged(state: Int) {
                        // A finished video is logged as complete and the next item starts; an
                        // image's own end is not handled here.
                        if (state == Player.STATE_ENDED && playing?.media?.kind == "video") finishItem("complete")
                    }
                    override fun onPlayerError(error: PlaybackException) {
                        // An error during a video clears the whole queue, preload included, and
                        // logs the failure. Otherwise the error comes from a preloaded video, so
                        // only that preload is dropped.
                        if (playing?.media?.kind == "video") {
                            upcoming = null; p.stop(); p.clearMediaItems()
                            finishItem("failed", error.errorCodeName)
                        } else discardUpcoming()
                    }
                })
                video.player = p
            }
        }

        app.sync.requestSync()
        // If an item is already showing, playback is not restarted.
        if (playing == null) playNext()
    }

    // ---- faixa ----

    internal fun applyTicker(m: Manifest) {
        val t = m.ticker
        // The bar is hidden when the manifest has no ticker or the service is suspended.
        if (t == null || m.suspended) { tickerBar.visibility = View.GONE; return }
        tickerBar.visibility = View.VISIBLE
        // Falls back to the given default when the color is null or cannot be parsed.
        fun col(s: String?, d: Int) = runCatching { Color.parseColor(s) }.getOrDefault(d)
        val bg = col(t.primaryColor, Color.parseColor("#0a55f0"))
        val fg = col(t.textColor, Color.WHITE)
        val accent = col(t.accentColor, Color.parseColor("#ffcc00"))
        tickerBar.setBackgroundColor(bg)
        tickerClock.setBackgroundColor(accent)
        tickerClock.setTextColor(bg) // bloco do horário: cor de destaque com texto na cor de fundo
        tickerWeather.setTextColor(fg)
        tickerText.setText(t.text)
        // Tamanhos proporcionais à faixa (limitada a 9% da largura): texto 42%, clima 36%, relógio 48%.
        tickerBar.post {
            // The base size is the bar height capped at 9% of its width. For a bar 1920 wide and
            // 200 tall, s = min(200, 172.8) = 172.8, so text is about 72.6 px, weather 62.2 px and
            // clock 82.9 px. A zero size means no layout yet, so nothing is resized.
            val s = minOf(tickerBar.height.toFloat(), tickerBar.width * 0.09f)
            if (s <= 0f) return@post
            tickerText.setStyle(s * 0.42f, fg)
            tickerWeather.setTextSize(TypedValue.COMPLEX_UNIT_PX, s * 0.36f)
            tickerClock.setTextSize(TypedValue.COMPLEX_UNIT_PX, s * 0.48f)
        }
        tickerWeather.visibility = if (t.weather != null) View.VISIBLE else View.GONE
        t.weather?.let {
            // Without a day flag from the manifest, local hours 6 through 17 count as day.
            val isDay = it.isDay ?: (Scheduler.localNow(m, app.sync.now()).hour in 6..17)
            tickerWeather.text = "${weatherIcon(it.code, isDay)} ${it.tempC}°  ${it.city}"
        }
        tickerClock.visibility = if (t.showClock) View.VISIBLE else View.GONE

        // Logo: só aparece se a mídia estiver no manifesto e já disponível no aparelho.
        val logoFile = t.logoMediaId?.let { m.media[it] }?.takeIf { app.store.isAvailable(it) }
        tickerLogoBox.visibility = if (logoFile != null) View.VISIBLE else View.GONE
        // The id is stored before the load finishes, so a second manifest with the same logo does
        // not start another load.
        if (logoFile != null && logoFile.id != tickerLogoId) {
            tickerLogoId = logoFile.id
            scope.launch {
                // The file is decoded off the main thread; the bitmap is set back on the main
                // scope.
                val bmp = withContext(Dispatchers.IO) { ApplyTickerLogoLoader(this@MainActivity, logoFile)() }
                tickerLogo.setImageBitmap(bmp)
            }
        }
        // Refreshes the clock at once instead of waiting up to a second for the next tick.
        tickClock()
    }

    /** Atualiza só o relógio da faixa (a cada segundo). */
    private fun tickClock() {
        // Does nothing until a manifest exists or while the bar is hidden.
        val m = app.sync.manifest.value ?: return
        if (tickerBar.visibility != View.VISIBLE) return
        tickerClock.text = Scheduler.localNow(m, app.sync.now()).format(clockFmt)
    }

    /** Ícone do tempo pelo código de condição; à noite, céu limpo ou poucas nuvens viram lua. */
    private fun weatherIcon(code: Int, day: Boolean): String = when (code) {
        // Codes are matched in order. Codes in the gaps, such as 4–44, 68–70, 78–79 or 83–94, and
        // any code above 99, fall through to the last branch.
        0 -> if (day) "\u2600\ufe0f" else "\ud83c\udf19"
        1, 2 -> if (day) "\ud83c\udf24\ufe0f" else "\ud83c\udf19"
        3 -> "\u2601\ufe0f"
        45, 48 -> "\ud83c\udf2b\ufe0f"
        in 51..67 -> "\ud83c\udf27\ufe0f"
        in 71..77 -> "\u2744\ufe0f"
        in 80..82 -> if (day) "\ud83c\udf26\ufe0f" else "\ud83c\udf27\ufe0f"
        in 95..99 -> "\u26c8\ufe0f"
        else -> "\ud83c\udf21\ufe0f"
    }

    // ---- look ----

    internal fun applyLook(m: Manifest) {
        val look = m.orientation
        // Runs only when the orientation changes, so a manifest update with the same orientation
        // does not touch the layout.
        if (look == appliedLook) return
        appliedLook = look
        // Posted so the stage has been measured before its size is read.
        stage.post {
            val w = stage.width
            val h = stage.height
            // Portrait swaps the sizes and rotates the canvas by 90°. On a 1920×1080 stage, the
            // canvas becomes 1080 wide and 1920 tall, and rotated and centered it fills the
            // screen.
            canvasView.layoutParams = if (m.orientation == "portrait") {
                canvasView.rotation = 90f
                FrameLayout.LayoutParams(h, w, Gravity.CENTER)
            } else {
                canvasView.rotation = 0f
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            }
        }
    }

    // ---- player de conteúdo ----

    /** O pré-carregado seguiria válido se começássemos a tocar AGORA com o manifesto atual? */
    private fun validUpcoming(m: Manifest?): Upcoming? {
        val u = upcoming ?: return null
        // A preload is dropped if there is no manifest, if the manifest version has changed, or if
        // its file is no longer available.
        if (m == null || u.manifestVersion != m.version || !app.store.isAvailable(u.item.media)) return null
        return u
    }

    /** Mostra o próximo item (o pré-carregado, se ainda válido). */
    internal fun playNext() {
        // Cancelling both jobs stops a pending image display, a pending retry or a half-done
        // preload from acting on the old item.
        itemJob?.cancel()
        prepareJob?.cancel()
        val m = app.sync.manifest.value
        // The offline lock is checked before suspension, so a TV that is both locked and suspended
        // shows the offline message.
        if (app.sync.offlineLocked.value) { showBlocked(m, offline = true); return }
        if (m?.suspended == true) { showBlocked(m, offline = false); return }

        val carried = validUpcoming(m)
        // The preload is cleared in both cases: a valid one is used below, and an invalid one is
        // first removed from the player.
        if (carried == null) discardUpcoming()
        upcoming = null

        // The preload wins; otherwise the scheduler picks the next item whose file is available.
        val item = carried?.item ?: m?.let { scheduler.next(it, app.sync.now()) { mf -> app.store.isAvailable(mf) } }
        if (item == null) {
            showEmpty(m)
            // Nothing to show: the reason is displayed and the choice is retried every 10 s
            // through itemJob, which the next playNext cancels.
            itemJob = scope.launch { delay(10_000); playNext() }
            return
        }
        begin(item)
        when (item.media.kind) {
            "image" -> showImage(item, carried?.bitmaps)
            else -> showVideo(item, carried?.inPlayer == true)
        }
        prepareUpcoming()
    }

    /** Registra início de reprodução do item. */
    private fun begin(item: PlayItem) {
        empty.visibility = View.GONE
        playing = item
        // The start time and current item are published to sync, and the same start time is used
        // later for the log.
        playingStartedAt = app.sync.now()
        app.sync.playingFile = app.store.fileFor(item.media)
        app.sync.current = item to playingStartedAt
    }

    private fun showImage(item: PlayItem, preloaded: Pair<Bitmap, Bitmap>?) {
        // Runs in itemJob so playNext, showBlocked and stopPlayback can cancel a pending display.
        itemJob = scope.launch { ShowImageAction(preloaded, this@MainActivity, item)() }
    }

    private fun showVideo(item: PlayItem, preloaded: Boolean) {
        val p = player ?: return
        // A preloaded video already sits in the player, either queued after the current video or
        // prepared paused, so it is not reloaded.
        if (!preloaded) {
            firstFrameReady = false
            p.setMediaItem(mediaItemFor(item))
            p.prepare()
        }
        p.playWhenReady = true
        // If the paused preload already rendered its first frame behind an image, the listener
        // left the images visible, so they are hidden here.
        if (firstFrameReady) hideImages()
    }

    /** O player passou para o próximo item da fila (o pré-carregado). */
    private fun onGaplessTransition() {
        val p = player ?: return
        // The preloaded item is read before the fields below are cleared.
        val prep = upcoming?.takeIf { it.inPlayer }?.item
        playing?.let { app.logs.add(it.playlist.id, it.media.id, playingStartedAt, app.sync.now(), "complete") }
        playing = null
        // Tira da fila os itens que já tocaram.
        if (p.currentMediaItemIndex > 0) p.removeMediaItems(0, p.currentMediaItemIndex)
        val keep = validUpcoming(app.sync.manifest.value) != null
        upcoming = null
        // The queued video keeps playing as the new item only if it is still valid. Otherwise
        // playNext picks another item and replaces the player's media.
        if (prep != null && keep) {
            begin(prep)
            prepareUpcoming()
        } else {
            playNext()
        }
    }

    /**
     * Pré-carrega o item seguinte enquanto o atual toca. Vídeo depois de vídeo entra como
     * 2º item da fila do player; vídeo depois de imagem é preparado pausado quando a imagem
     * já está na tela; imagem tem os bitmaps decodificados antes.
     */
    internal fun prepareUpcoming() {
        // Without a manifest, a current item or a next item from the scheduler, nothing is
        // preloaded.
        prepareJob?.cancel()
        val m = app.sync.manifest.value ?: return
        val cur = playing ?: return
        val next = scheduler.next(m, app.sync.now()) { mf -> app.store.isAvailable(mf) } ?: return
        val u = Upcoming(next, m.version)
        val p = player
        when {
            // Video after video: the next video is appended to the queue, and the player moves to
            // it on its own (see onMediaItemTransition).
            next.media.kind == "video" && p != null && cur.media.kind == "video" -> {
                p.addMediaItem(mediaItemFor(next))
                upcoming = u.copy(inPlayer = true)
            }
            next.media.kind == "video" && p != null -> {
                // O atual é imagem: prepara o vídeo só depois que a imagem estiver na tela.
                upcoming = u
                prepareJob = scope.launch {
                    // Waits in 50 ms steps until the image is shown, so the video load does not
                    // compete with the image appearing.
                    while (image.visibility != View.VISIBLE) delay(50)
                    // Identity check: if the preload was replaced or cleared while waiting, this
                    // job gives up without touching the player.
                    if (upcoming?.item !== next) return@launch
                    firstFrameReady = false
                    p.setMediaItem(mediaItemFor(next))
                    p.playWhenReady = false // carrega sem começar a tocar
                    p.prepare()
                    // The preload is marked as being in the player only after prepare, so
                    // showVideo resumes it instead of loading it again.
                    upcoming = upcoming?.copy(inPlayer = true)
                }
            }
            else -> {
                upcoming = u
                prepareJob = scope.launch {
                    // Bitmaps are decoded off the main thread. The identity check after it drops
                    // the result if the preload changed meanwhile.
                    val made = withContext(Dispatchers.IO) { PrepareUpcomingBitmaps(this@MainActivity, next)() }
                    if (upcoming?.item !== next) return@launch
                    upcoming = upcoming?.copy(bitmaps = made)
                }
            }
        }
    }

    /** Descarta o item pré-carregado, tirando-o do player se já estiver lá. */
    internal fun discardUpcoming() {
        prepareJob?.cancel()
        val u = upcoming ?: return
        upcoming = null
        val p = player ?: return
        // Only a preload already in the player needs removing from the player.
        if (u.inPlayer) {
            if (playing?.media?.kind == "video") {
                // While a video plays, only the queued items after it are removed; with 2 items at
                // index 0, the range [1, 2) is removed. Otherwise the player holds only the paused
                // preload, so it is stopped and cleared.
                val keep = p.currentMediaItemIndex + 1
                if (p.mediaItemCount > keep) p.removeMediaItems(keep, p.mediaItemCount)
            } else {
                p.stop(); p.clearMediaItems()
            }
        }
    }

    private fun mediaItemFor(item: PlayItem) = MediaItem.Builder()
        .setUri(Uri.fromFile(app.store.fileFor(item.media)))
        .setMediaId("${item.media.id}#${mediaSeq++}") // sufixo: o mesmo arquivo pode entrar 2x
        .build()

    private fun hideImages() {
        // Drawables are also dropped so the views no longer hold the bitmaps.
        image.visibility = View.GONE; imageBlur.visibility = View.GONE
        image.setImageDrawable(null); imageBlur.setImageDrawable(null)
    }

    /** Imagem no tamanho da tela + versão borrada dela para o fundo. */
    internal fun decodeForDisplay(file: File): Pair<Bitmap, Bitmap>? {
        // The target is the largest of the stage sides and 1920. A 1280×720 stage gives 1920; a
        // 3840×2160 stage gives 3840.
        val target = max(stage.width, max(stage.height, 1920))
        val bmp = decode(file, target) ?: return null
        return bmp to blurred(bmp)
    }

    /** Registra o fim do item atual com o resultado dado e passa para o próximo. */
    internal fun finishItem(result: String, error: String? = null) {
        // With no current item this does nothing, so an extra end or error callback cannot log
        // twice.
        val cur = playing ?: return
        app.logs.add(cur.playlist.id, cur.media.id, playingStartedAt, app.sync.now(), result, error)
        playing = null
        app.sync.current = null
        playNext()
    }

    /** Para toda a reprodução e libera o player. */
    private fun stopPlayback(interrupted: Boolean) {
        itemJob?.cancel()
        prepareJob?.cancel()
        playerJobs.forEach { it.cancel() }
        playerJobs = emptyList()
        playing?.let {
            // Only interrupted stops are logged; the item gets no other end entry afterwards.
            if (interrupted) app.logs.add(it.playlist.id, it.media.id, playingStartedAt, app.sync.now(), "interrupted")
        }
        playing = null
        upcoming = null
        app.sync.current = null
        player?.release()
        player = null
        video.player = null
        // Cleared so the next manifest lays out the orientation again on the new screen.
        appliedLook = null
    }

    // ---- estados de bloqueio ----

    /** Nada a tocar por enquanto: mostra o motivo, a TV e o estado da conexão. */
    private fun showEmpty(m: Manifest?) {
        hideImages()
        empty.visibility = View.VISIBLE
        // The player is stopped but keeps its media items; showVideo later replaces them.
        player?.stop()
        val pl = m?.playlist
        // Reasons are checked in order: no manifest, no playlist, empty playlist, otherwise files
        // still downloading.
        val reason = when {
            m == null -> "Ainda sem programação recebida do servidor."
            pl == null -> "Nenhuma lista de programação escolhida para esta TV no painel."
            pl.items.isEmpty() -> "A lista \"${pl.name}\" está vazia."
            else -> "Baixando arquivos da lista \"${pl.name}\"…"
        }
        val conn = if (app.sync.online.value) "conectada" else "sem conexão"
        findViewById<TextView>(R.id.emptyDetail).text =
            "$reason\nTV: ${m?.deviceName ?: app.prefs.deviceId?.take(8) ?: "—"} · $conn · v${BuildConfig.VERSION_NAME}"
    }

    /** Serviço suspenso ou TV bloqueada por tempo demais sem conexão. */
    internal fun showBlocked(m: Manifest?, offline: Boolean) {
        // Stops everything much like stopPlayback but keeps the player, so playback can resume
        // through playNext.
        itemJob?.cancel(); prepareJob?.cancel()
        playing?.let {
            app.logs.add(it.playlist.id, it.media.id, playingStartedAt, app.sync.now(), "interrupted")
        }
        playing = null
        upcoming = null
        app.sync.current = null
        player?.stop(); player?.clearMediaItems()
        hideImages()
        val reason = if (offline) "Sem conexão " else "Serviço "
        val status = if (offline) "com a internet" else "suspenso"
        findViewById<TextView>(R.id.suspendedTitle).text = SpannableStringBuilder().apply {
            append(reason)
            append(status, ForegroundColorSpan(getColor(R.color.cyan)), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        findViewById<TextView>(R.id.suspendedMessage).text = if (offline) {
            "Esta TV está há mais de ${m?.offlineLockHours ?: 72} horas sem falar com o servidor da Tela Fácil.\n" +
                "Conecte o box à internet (Wi-Fi ou cabo): a exibição volta sozinha em instantes."
        } else {
            "A exibição de conteúdo nesta TV está temporariamente suspensa.\n" +
                "Para reativar, entre em contato com a Tela Fácil."
        }
        findViewById<TextView>(R.id.suspendedFooter).text =
            if (offline) "Tela Fácil  •  Tentando reconectar…" else "Tela Fácil  •  Serviço suspenso"
        val contact = m?.supportContact.orEmpty()
        findViewById<TextView>(R.id.suspendedContact).apply {
            // Adds the "Suporte:" prefix only in the offline case; a blank contact hides the line.
            text = if (offline && contact.isNotBlank()) "Suporte: $contact" else contact
            visibility = if (contact.isBlank()) View.GONE else View.VISIBLE
        }
        // Joins the company and device names; if both are missing, it shows the first 8 characters
        // of the device id or nothing.
        findViewById<TextView>(R.id.suspendedDevice).text =
            listOfNotNull(m?.companyName, m?.deviceName).joinToString(" · ")
                .ifBlank { app.prefs.deviceId?.take(8) ?: "" }
        suspendedView.visibility = View.VISIBLE
    }

    // ---- screenshot ----

    internal fun handleCommand(cmd: Command) {
        // Only Screenshot commands are handled; any other command is ignored.
        if (cmd !is Command.Screenshot) return
        // Só captura a própria tela quando esta activity está visível.
        if (!app.activityVisible) return
        scope.launch {
            // Captured on the main thread. A failure, such as a view not yet laid out, is kept in
            // the Result and passed to the upload step on IO.
            val jpeg = runCatching { captureJpeg() }
            withContext(Dispatchers.IO) { HandleCommandScreenshotUpload(jpeg, this@MainActivity, cmd)() }
        }
    }

    /**
     * Reconstitui a tela em JPEG. O vídeo é desenhado num SurfaceView, que não entra no
     * draw normal: é copiado via PixelCopy e colado por cima na posição dele.
     */
    internal suspend fun captureJpeg(maxWidth: Int = 1280, quality: Int = 80): ByteArray {
        // During pairing the pairing view is captured alone, with no video step.
        if (pairingView.visibility == View.VISIBLE) return viewToJpeg(pairingView, maxWidth, quality)

        val w = canvasView.width
        val h = canvasView.height
        // Before the first layout the size is 0, and require throws IllegalArgumentException.
        require(w > 0 && h > 0) { "tela ainda não desenhada" }
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.BLACK)
        canvasView.draw(canvas)

        val surface = video.videoSurfaceView as? SurfaceView
        val cur = playing
        // The copy is made only while a video is playing and its surface has a size and a valid
        // Surface.
        if (
            cur?.media?.kind == "video" &&
            surface != null &&
            surface.width > 0 &&
            surface.holder.surface.isValid
        ) {
            val vb = Bitmap.createBitmap(surface.width, surface.height, Bitmap.Config.ARGB_8888)
            // Suspends until CaptureJpegListener resumes it with whether the copy succeeded.
            val ok = suspendCancellableCoroutine<Boolean> { cont ->
                PixelCopy.request(surface, vb, CaptureJpegListener(cont), Handler(mainLooper))
            }
            if (ok) {
                // Posição do SurfaceView dentro do canvas.
                var left = 0f; var top = 0f
                var v: View = surface
                // Adds up the offsets of each parent up to canvasView, so the frame is placed in
                // the canvas's unrotated coordinates.
                while (v !== canvasView) { left += v.left; top += v.top; v = v.parent as View }
                canvas.drawBitmap(vb, left, top, null)
            }
        }
        return toJpeg(bmp, maxWidth, quality)
    }

    private fun viewToJpeg(view: View, maxWidth: Int, quality: Int): ByteArray {
        require(view.width > 0 && view.height > 0) { "tela ainda não desenhada" }
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        return toJpeg(bmp, maxWidth, quality)
    }

    private fun toJpeg(bmp: Bitmap, maxWidth: Int, quality: Int): ByteArray {
        // Scales down keeping the aspect ratio with integer math: 1920×1080 with maxWidth 1280
        // becomes 1280×720. Narrower bitmaps are kept as they are.
        val scaled = if (bmp.width > maxWidth)
            Bitmap.createScaledBitmap(bmp, maxWidth, bmp.height * maxWidth / bmp.width, true)
        else bmp
        return ByteArrayOutputStream().use {
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, it)
            it.toByteArray()
        }
    }

    // ---- entrada ----

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            // Back and menu open the exit password prompt instead of leaving; other keys get the
            // default handling.
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MENU -> { askExitPassword(); true }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() = askExitPassword()

    private fun askExitPassword() {
        // Prevents stacking a second dialog while one is open.
        if (exitDialog?.isShowing == true) return
        val m = app.sync.manifest.value
        val password = m?.exitPassword

        // Sem vínculo ainda: não há senha do servidor, então deixa sair.
        if (app.prefs.token == null) { finishAffinity(); return }
        // Vinculada mas sem senha conhecida: não deixa sair.
        if (password == null) {
            Toast.makeText(this, "Defina a senha de saída no painel (Configurações).", Toast.LENGTH_LONG).show()
            return
        }

        val input = EditText(this).apply {
            // Numeric keypad with masked digits.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            hint = "Senha"
        }
        // On dismiss, whether by confirm, cancel or back, the system bars are hidden again.
        exitDialog = AlertDialog.Builder(this)
            .setTitle("Sair do Tela Fácil")
            .setMessage("Digite a senha de saída.")
            .setView(FrameLayout(this).apply { setPadding(dp(20), 0, dp(20), 0); addView(input) })
            .setPositiveButton("Sair") { _, _ ->
                if (ExitPassword.verify(input.text.toString(), password)) {
                    // Sai do modo kiosk antes de fechar; falha é ignorada.
                    runCatching { stopLockTask() }
                    finishAffinity()
                } else Toast.makeText(this, "Senha incorreta", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("Cancelar", null)
            .setOnDismissListener { hideSystemUi() }
            .show()
    }

    // ---- sistema ----

    private fun hideSystemUi() {
        // No controller means the bars are left as they are.
        window.insetsController?.let {
            it.hide(WindowInsets.Type.systemBars())
            it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }

    private fun askOverlayPermissionOnce() {
        if (Settings.canDrawOverlays(this)) return
        val prefs = getSharedPreferences("ralratro", MODE_PRIVATE)
        if (prefs.getBoolean("askedOverlay", false)) return
        // The flag is saved before the settings screen opens, so a failed launch is not retried on
        // later starts.
        prefs.edit().putBoolean("askedOverlay", true).apply()
        // Pede uma única vez; se a tela de configuração não abrir, segue sem ela.
        runCatching {
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
            Toast.makeText(this, "Permita \"Sobrepor a outros apps\" para o Tela Fácil abrir sozinho ao ligar.", Toast.LENGTH_LONG).show()
        }
    }

    // ---- imagens ----

    /** Decodifica reduzindo por potências de 2 enquanto o lado maior reduzido continuar ≥ alvo. */
    internal fun decode(file: File, target: Int): Bitmap? {
        // First pass reads only the image bounds, without allocating pixels.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, opts)
        var sample = 1
        // Doubles the sample while the reduced longer side stays at or above the target. For 8000
        // px and target 1920: 4000 ≥ 1920 gives 2, 2000 ≥ 1920 gives 4, 1000 stops, so the decoded
        // image is about 2000 px. Unreadable bounds (−1) leave the sample at 1.
        while (max(opts.outWidth, opts.outHeight) / (sample * 2) >= target) sample *= 2
        return BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
    }

    /** Borrão barato: reduz a 24 px de largura e amplia em etapas (96, 384 px). */
    private fun blurred(src: Bitmap): Bitmap {
        // Each step keeps the aspect ratio with a height of at least 1: 1920×1080 becomes 24×13,
        // then 96×54, then 384×216.
        val down = Bitmap.createScaledBitmap(src, 24, max(1, src.height * 24 / src.width), true)
        val mid = Bitmap.createScaledBitmap(down, 96, max(1, src.height * 96 / src.width), true)
        return Bitmap.createScaledBitmap(mid, 384, max(1, src.height * 384 / src.width), true)
    }

    /**
     * Converts density-independent pixels to whole pixels using the current display density,
     * truncating any fraction.
     */
    private fun dp(v: Int) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()
}
