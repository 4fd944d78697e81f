package br.com.ralratro.tv

import android.view.KeyEvent

import backend.Backend

import java.io.File
import java.net.URL

import kotlinx.coroutines.runBlocking

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** The rules, branches and error paths that the jobs rest on. */
class RulesTest : AppTest() {

    @Test fun anExpiredPairingCodeIsReplacedByANewOne() {
        backend.stop()
        // pairingSeconds = 0 lets each code expire at once, so the screen has to request a
        // replacement.
        startBackend(Backend(data, pairingSeconds = 0))
        val a = launch()
        waitFor("code") { a.code().length == 6 }
        val first = a.code()
        waitFor("new code", 1000) { a.code() != first && a.code().length == 6 }
    }

    @Test fun withoutNetworkThePairingScreenSaysSoAndTriesAgain() {
        val port = URL(backend.url).port
        backend.stop()
        val a = launch()
        waitFor("no connection") { a.text(R.id.connText) == "Sem conexão com o servidor" }
        // Same port as before, so the URL the app keeps retrying points at a server again.
        startBackend(Backend(data), port)
        waitFor("code", 1000) { a.code().length == 6 }
        assertEquals("Conectado ao servidor", a.text(R.id.connText))
    }

    @Test fun aManifestThatFailsToParseKeepsThePreviousOne() {
        pairDevice()
        launch()
        waitFor("both first syncs") { backend.statuses.size >= 2 }
        val before = app.sync.manifest.value!!
        // Without the device name the manifest no longer parses, so tick keeps the previous
        // manifest.
        programme { it.getJSONObject("device").remove("name") }
        val sent = backend.statuses.size
        app.sync.requestSync()
        waitFor("next sync") { backend.statuses.size > sent }
        assertEquals(before.version, app.sync.manifest.value!!.version)
    }

    @Test fun aResumedDownloadThatMissesItsSha256IsDeletedAndFetchedAgain() {
        pairDevice()
        val promo = Manifest.parse(runBlocking { app.api.manifest() }.toString()).media["promo"]!!
        // Wrong first bytes: only a Range resume keeps them, and then the sha256 cannot match.
        File(app.store.fileFor(promo).path + ".part").writeBytes(ByteArray(100))
        // Starts the sync loop directly, without an activity.
        app.sync.start()
        waitFor("first sync") { backend.statuses.size == 1 }
        // After the first tick the resumed promo file failed its sha256 and was deleted, while the
        // other media were stored intact.
        assertFalse(app.store.isAvailable(promo))
        assertTrue(app.sync.manifest.value!!.media.values.filter { it.id != "promo" }.all { app.store.isAvailable(it) })
        // The next tick comes after the 60 s wait; at 100 ms per looper turn that takes about 600
        // turns, within the 20 s timeout.
        waitFor("next sync") { app.store.isAvailable(promo) }
        assertTrue(File(data, "promo.png").readBytes().contentEquals(app.store.fileFor(promo).readBytes()))
    }

    @Test fun offlineLockCountsTheManifestsHoursFromTheLastAnswer() {
        pairDevice()
        val raw = runBlocking { app.api.manifest() }.toString()
        fun locked(hoursAgo: Long?, lockHours: Int?): Boolean {
            app.prefs.manifestJson = JSONObject(raw).apply { remove("offlineLockHours"); lockHours?.let { put("offlineLockHours", it) } }.toString()
            app.prefs.lastAnswerAt = hoursAgo?.let { System.currentTimeMillis() - it * 3_600_000L } ?: 0L
            // A fresh Sync computes the lock in its init from the prefs just written.
            return Sync(app).offlineLocked.value
        }
        assertTrue(locked(73, 72))
        assertFalse(locked(71, 72))
        assertFalse(locked(73, 100))
        // Without offlineLockHours the lock falls back to 72 hours, so 73 hours locks; a
        // lastAnswerAt of 0 never locks.
        assertTrue(locked(73, null))
        assertFalse(locked(null, 1))
    }

    @Test fun exitLeavesAtOnceUnpairedAndRefusesWithoutAPassword() {
        val unpaired = launch()
        unpaired.onKeyDown(KeyEvent.KEYCODE_BACK, null)
        // Unpaired, BACK finishes at once with no password.
        assertTrue(unpaired.isFinishing)

        programme { it.remove("exitPassword") }
        pairDevice()
        val a = launch()
        waitFor("manifest") { app.sync.manifest.value != null }
        // The MENU key also triggers exit; without exitPassword it refuses and shows the toast.
        a.onKeyDown(KeyEvent.KEYCODE_MENU, null)
        assertFalse(a.isFinishing)
        assertEquals("Defina a senha de saída no painel (Configurações).", ShadowToast.getTextOfLatestToast())
    }

    @Test fun videoAfterVideoIsQueuedAndEachPlayIsLoggedComplete() {
        programme {
            it.getJSONObject("playlist").put("items", JSONArray().put(JSONObject().put("mediaId", "video")).put(JSONObject().put("mediaId", "video")))
        }
        pairDevice()
        val a = launch()
        // Two media items in the player means the second play of the video is queued behind the
        // first.
        waitFor("queued") { a.playing?.media?.id == "video" && a.upcoming?.inPlayer == true && a.player?.mediaItemCount == 2 }
        // At least three complete logs means playback came back to the first item after both.
        waitFor("plays logged", 500) { backend.logs.count { it.getString("mediaId") == "video" && it.getString("result") == "complete" } >= 3 }
        assertTrue(backend.logs.none { it.getString("result") == "failed" })
    }
}
