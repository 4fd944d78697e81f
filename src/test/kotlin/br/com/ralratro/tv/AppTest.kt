package br.com.ralratro.tv

import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.media3.exoplayer.mediacodec.MediaCodecUtil

import backend.Backend

import java.io.File
import java.time.Duration

import kotlinx.coroutines.runBlocking

import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the app under Robolectric against the backend stand-in, on a copy of stubs/data. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val tmp = TemporaryFolder()
    lateinit var data: File
    lateinit var backend: Backend
    val app: App get() = RuntimeEnvironment.getApplication() as App

    @Before fun setUp() {
        MediaCodecUtil.clearDecoderInfoCache() // media3 keeps decoder look-ups across tests
        data = tmp.newFolder("data")
        File("stubs/data").copyRecursively(data)
        startBackend(Backend(data))
    }

    fun startBackend(b: Backend, port: Int = 0) {
        backend = b.also { it.start(port) }
        System.setProperty("server.url", backend.url)
    }

    @After fun stopBackend() {
        app.sync.stop()
        backend.stop()
    }

    /** Pairs this TV through the API, as the pairing screen does. */
    fun pairDevice() = runBlocking {
        val created = app.api.createPairing()
        backend.pair(created.getString("code"))
        val paired = app.api.pollPairing(created.getString("id"), created.getString("pollSecret"))
        app.prefs.token = paired.getString("token")
        app.prefs.deviceId = paired.getString("deviceId")
    }

    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Edits the programme that the stand-in serves. */
    fun programme(edit: (JSONObject) -> Unit) {
        val f = File(data, "programme.json")
        f.writeText(JSONObject(f.readText()).also(edit).toString())
    }

    /** Runs the main looper, moving its clock by stepMs each turn, until cond holds. */
    fun waitFor(what: String, stepMs: Long = 100, timeoutMs: Long = 20_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            Thread.sleep(5)
        }
    }

    fun MainActivity.text(id: Int): String = findViewById<TextView>(id).text.toString()
    /** The pairing code, from its boxes. */
    fun MainActivity.code(): String {
        val boxes = findViewById<LinearLayout>(R.id.code)
        return (0 until boxes.childCount).joinToString("") { (boxes.getChildAt(it) as TextView).text }
    }

    fun MainActivity.shown(id: Int): Boolean = findViewById<View>(id).visibility == View.VISIBLE
}
