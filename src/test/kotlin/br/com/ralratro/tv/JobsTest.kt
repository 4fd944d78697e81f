package br.com.ralratro.tv

import android.app.AlertDialog
import android.app.Service
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import java.io.File
import java.time.Duration
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.runBlocking

import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** One test a job of the app, through MainActivity against the backend stand-in. */
class JobsTest : AppTest() {

    /**
     * Id of the media MainActivity reports as playing, or null when nothing plays.
     */
    private fun MainActivity.playingId() = playing?.media?.id

    @Test fun pairingShowsTheCodeAndOpensThePlayerWhenThePanelConfirmsIt() {
        val a = launch()
        assertTrue(a.shown(R.id.pairing))
        waitFor("code") { a.code().length == 6 }
        assertEquals(3, a.findViewById<LinearLayout>(R.id.steps).childCount)
        assertEquals(BuildConfig.PANEL_URL, a.text(R.id.panelUrl))
        assertEquals("Conectado ao servidor", a.text(R.id.connText))
        assertNotNull(a.findViewById<ImageView>(R.id.qr).drawable)

        assertTrue(backend.pair(a.code()))
        waitFor("paired") { a.shown(R.id.stage) }
        assertNotNull(app.prefs.token)
        assertFalse(a.shown(R.id.pairing))
    }

    @Test fun syncDownloadsEveryMediaOfTheManifestIntact() {
        pairDevice()
        launch()
        // Steps of 1000 ms give the downloads time between looper turns; the condition holds once
        // every manifest media file exists with its listed size.
        waitFor("media", 1000) { app.sync.manifest.value?.media?.values?.all { app.store.isAvailable(it) } == true }
        val m = app.sync.manifest.value!!
        assertEquals(app.prefs.deviceId, m.deviceId)
        val files = mapOf("promo" to "promo.png", "cardapio" to "cardapio.jpg", "video" to "video.mp4", "logo" to "logo.png")
        // Byte-for-byte comparison against the source files in the copied data folder, stricter
        // than the size check of isAvailable.
        files.forEach { (id, name) -> assertArrayEquals(File(data, name).readBytes(), app.store.fileFor(m.media[id]!!).readBytes()) }
    }

    @Test fun playbackShowsImagesForTheirDurationPlaysTheVideoAndSendsTheLogs() {
        pairDevice()
        val a = launch()
        waitFor("first image") { a.playingId() == "promo" && a.shown(R.id.image) }
        assertTrue(a.shown(R.id.imageBlur))
        // Moves the looper clock 7.8 s; the next assertion holds only while that is still inside
        // the first image's display time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7_800))
        assertEquals("promo", a.playingId())
        waitFor("second image") { a.playingId() == "cardapio" }
        waitFor("video", 500) { a.playingId() == "video" }
        waitFor("logs sent", 1000) {
            // Result strings come from the Logs entries that Sync uploads on a later tick.
            backend.logs.map { it.getString("mediaId") to it.getString("result") }
                .containsAll(listOf("promo" to "complete", "cardapio" to "complete", "video" to "complete"))
        }
    }

    @Test fun anImageGivesWayToTheVideoOnItsFirstFrame() {
        VideoHost.install()
        // Removing the item at index 1 makes the video follow the first image directly.
        programme { it.getJSONObject("playlist").getJSONArray("items").remove(1) }
        pairDevice()
        val a = launch()
        // Connects VideoHost's decoder and display to the activity's player so video frames are
        // actually produced.
        VideoHost.attach(a.player!!)
        // upcoming.inPlayer means the video is already loaded in the player while the image is
        // still on screen.
        waitFor("video prepared behind the image") { a.playingId() == "promo" && a.upcoming?.inPlayer == true }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertTrue(a.shown(R.id.image))
        waitFor("video after image", 500) { a.playingId() == "video" }
        // Both the image and its blurred backdrop must be gone once the video has taken over.
        assertFalse(a.shown(R.id.image) || a.shown(R.id.imageBlur))
    }

    @Test fun emptyScreenTellsWhyAndPlaysOnceAPlaylistArrives() {
        val playlist = JSONObject(File(data, "programme.json").readText()).getJSONObject("playlist")
        // Without a playlist in the manifest the empty screen shows its reason.
        programme { it.remove("playlist") }
        pairDevice()
        val a = launch()
        waitFor("reason") { a.text(R.id.emptyDetail).startsWith("Nenhuma lista") }
        assertTrue(a.shown(R.id.empty))
        assertTrue(a.text(R.id.emptyDetail).endsWith("TV: TV da Recepção · conectada · v0.4.5"))
        programme { it.put("playlist", playlist) }
        app.sync.requestSync()
        waitFor("image", 1000) { a.shown(R.id.image) && !a.shown(R.id.empty) }
    }

    @Test fun tickerTakesTheManifestColoursWeatherClockAndLogo() {
        pairDevice()
        val a = launch()
        waitFor("logo", 1000) { a.findViewById<ImageView>(R.id.tickerLogo).drawable != null }
        assertTrue(a.shown(R.id.tickerBar) && a.shown(R.id.tickerLogoBox))
        assertEquals(Color.parseColor("#0a55f0"), (a.findViewById<View>(R.id.tickerBar).background as ColorDrawable).color)
        assertEquals(Color.parseColor("#ffcc00"), (a.findViewById<View>(R.id.tickerClock).background as ColorDrawable).color)
        assertTrue(a.text(R.id.tickerWeather).endsWith("24°  São Paulo"))
        val now = Scheduler.localNow(app.sync.manifest.value!!, app.sync.now())
        val fmt = DateTimeFormatter.ofPattern("HH:mm")
        // Accepts the previous minute too, since the clock text may have been set just before the
        // minute turned.
        assertTrue(a.text(R.id.tickerClock) in setOf(now.format(fmt), now.minusMinutes(1).format(fmt)))

        // A ticker without its colours object takes the default colours.
        programme { it.getJSONObject("ticker").remove("colors") }
        // The version change shows that the edited manifest has been applied.
        val before = app.sync.manifest.value!!.version
        app.sync.requestSync()
        waitFor("manifest without colours", 1000) { app.sync.manifest.value!!.version != before }
        // The bar must still show this colour, now as the default, after the colours object is
        // gone.
        assertEquals(Color.parseColor("#0a55f0"), (a.findViewById<View>(R.id.tickerBar).background as ColorDrawable).color)
    }

    @Test fun portraitTurnsTheCanvas() {
        programme { it.getJSONObject("device").put("orientation", "portrait") }
        pairDevice()
        val a = launch()
        val canvas = a.findViewById<View>(R.id.canvas)
        // A 90-degree turn alone would leave a landscape-sized canvas; the swapped layout sizes
        // checked next make it fill the stage once turned.
        waitFor("turned") { canvas.rotation == 90f }
        val stage = a.findViewById<View>(R.id.stage)
        assertEquals(stage.height, canvas.layoutParams.width)
        assertEquals(stage.width, canvas.layoutParams.height)
    }

    @Test fun suspensionBlocksTheScreenAndLiftingItResumesPlayback() {
        // A suspended object with a contact blocks playback and shows that contact.
        programme { it.put("suspended", JSONObject().put("contact", "suporte@exemplo.com")) }
        pairDevice()
        val a = launch()
        waitFor("blocked") { a.shown(R.id.suspended) && app.sync.manifest.value != null }
        assertEquals("Serviço suspenso", a.text(R.id.suspendedTitle))
        assertEquals("suporte@exemplo.com", a.text(R.id.suspendedContact))
        assertEquals("Padaria Central · TV da Recepção", a.text(R.id.suspendedDevice))
        assertFalse(a.shown(R.id.tickerBar))
        programme { it.remove("suspended") }
        app.sync.requestSync()
        waitFor("playing again", 1000) { !a.shown(R.id.suspended) && a.shown(R.id.image) }
    }

    @Test fun offlineLockBlocksAfterTheHoursWithoutAnswerAndLiftsOnAnswer() {
        pairDevice()
        app.prefs.manifestJson = runBlocking { app.api.manifest() }.toString()
        app.prefs.lastAnswerAt = System.currentTimeMillis() - 73 * 3_600_000L
        val programme = File(data, "programme.json")
        val saved = programme.readText()
        programme.delete()
        val a = launch()
        waitFor("offline screen") { a.shown(R.id.suspended) }
        assertEquals("Sem conexão com a internet", a.text(R.id.suspendedTitle))
        assertEquals("Suporte: (11) 4000-1234", a.text(R.id.suspendedContact))
        // With the programme back, the next tick gets an answer, renews lastAnswerAt and lifts the
        // lock.
        programme.writeText(saved)
        waitFor("unlocked", 1000) { !a.shown(R.id.suspended) && a.shown(R.id.image) }
    }

    @Test fun screenshotCommandUploadsAJpegOfTheScreen() {
        pairDevice()
        val a = launch()
        waitFor("image and status") { a.shown(R.id.image) && backend.statuses.isNotEmpty() }
        val id = backend.screenshot()
        waitFor("upload") { backend.screenshots[id] != null }
        val jpeg = File(backend.screenshots[id]!!).readBytes()
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertEquals(0xFF.toByte(), jpeg[0])
        assertEquals(0xD8.toByte(), jpeg[1])
    }

    @Test fun exitAsksThePasswordAndLeavesOnlyWithTheRightOne() {
        pairDevice()
        val a = launch()
        waitFor("manifest") { app.sync.manifest.value != null }
        fun typeAndConfirm(password: String) {
            // BACK while paired opens the password dialog instead of leaving.
            a.onKeyDown(KeyEvent.KEYCODE_BACK, null)
            val d = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            ((shadowOf(d).view as FrameLayout).getChildAt(0) as EditText).setText(password)
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // Idling runs the click's effects, such as the toast or finish(), before the checks.
            shadowOf(Looper.getMainLooper()).idle()
        }
        typeAndConfirm("1111")
        // A wrong password only shows the toast and keeps the activity open.
        assertEquals("Senha incorreta", ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)
        typeAndConfirm("2468")
        assertTrue(a.isFinishing)
    }

    @Test fun revokedTokenBringsBackThePairingScreen() {
        pairDevice()
        val a = launch()
        waitFor("manifest") { app.sync.manifest.value != null }
        // Revoking makes the next manifest request fail with 401, which unpairs the TV.
        backend.revoke()
        app.sync.requestSync()
        waitFor("pairing") { a.shown(R.id.pairing) }
        // unpair() cleared the stored token along with the deviceId.
        assertNull(app.prefs.token)
        assertFalse(a.shown(R.id.stage))
    }

    @Test fun statusReportsVersionsAndWhatIsPlaying() {
        pairDevice()
        launch()
        // Only statuses sent while an item plays carry the playing object; 1000 ms steps give
        // playback time to start.
        waitFor("status while playing", 1000) { backend.statuses.any { it.has("playing") } }
        val s = backend.statuses.last { it.has("playing") }
        assertEquals(BuildConfig.VERSION_NAME, s.getString("appVersion"))
        assertEquals(app.sync.manifest.value!!.version, s.getString("manifestVersion"))
        assertEquals("pl-vitrine", s.getJSONObject("playing").getString("playlistId"))
    }

    @Test fun kioskLocksTaskAsDeviceOwnerAndAsksOverlayOnce() {
        // Makes the app device owner with AdminReceiver as admin, which DeviceOwner.applyKiosk
        // requires before locking the task.
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setDeviceOwner(ComponentName(app, AdminReceiver::class.java))
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(shadowOf(c.get()).isLockTask)
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(c.get()).nextStartedActivity.action)
        // Running the lifecycle again must not ask for the overlay permission a second time.
        c.pause().stop().restart().start().resume()
        assertNull(shadowOf(c.get()).nextStartedActivity)
    }

    @Test fun controlServiceKeepsSyncRunningWhilePaired() {
        launch()
        // Launching MainActivity starts ControlService; that intent is reused for the service
        // built below.
        val intent = shadowOf(app).nextStartedService
        assertEquals(ControlService::class.java.name, intent.component!!.className)
        pairDevice()
        val service = Robolectric.buildService(ControlService::class.java, intent).create().get()
        // With a token stored, onStartCommand starts the sync, and online turns true after the
        // first manifest answer.
        assertEquals(Service.START_STICKY, service.onStartCommand(intent, 0, 1))
        waitFor("sync answered") { app.sync.online.value }
    }

    @Test fun appInfoAnswersTheServersAppRecord() {
        pairDevice()
        // appInfo() returns the server's record for this app, whose versionName matches the build.
        assertEquals(BuildConfig.VERSION_NAME, runBlocking { app.api.appInfo() }.getString("versionName"))
    }
}
