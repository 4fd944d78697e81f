package br.com.ralratro.tv

import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import java.time.Duration

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start of the app (see README): Robolectric stands in for the TV's Android. Launches
 * MainActivity against the backend at -Dserver.url, runs the main looper in step with real time for
 * -Dminutes minutes, with VideoHost for the decoder and display, and prints what the screen shows each time it changes. Not a test: the default
 * test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class AppRunner {
    @Test fun run() {
        VideoHost.install()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var attached: Any? = null
        val end = System.currentTimeMillis() + System.getProperty("minutes", "5").toLong() * 60_000
        var shown = ""
        var last = System.currentTimeMillis()
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100)
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
            a.player?.takeIf { it !== attached }?.let { VideoHost.attach(it); attached = it }
            val screen = describe(a)
            if (screen != shown) println("[tela] $screen").also { shown = screen }
        }
    }

    private fun describe(a: MainActivity): String {
        fun up(id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE
        fun text(id: Int) = a.findViewById<TextView>(id).text.toString().replace('\n', ' ')
        if (up(R.id.pairing)) {
            val boxes = a.findViewById<LinearLayout>(R.id.code)
            val code = (0 until boxes.childCount).joinToString("") { (boxes.getChildAt(it) as TextView).text }
            return "vínculo: código $code · ${text(R.id.connText)}"
        }
        val screen = when {
            up(R.id.suspended) -> "bloqueio: ${text(R.id.suspendedTitle)} · ${text(R.id.suspendedMessage)} · ${text(R.id.suspendedContact)}"
            up(R.id.empty) -> "vazio: ${text(R.id.emptyDetail)}"
            else -> "player: " + (a.playing?.let { "${it.media.kind} ${it.media.id}" } ?: "—")
        }
        val ticker = app(a).sync.manifest.value?.ticker?.text
        return if (up(R.id.tickerBar)) "$screen | faixa: $ticker · ${text(R.id.tickerWeather)} · ${text(R.id.tickerClock)}" else screen
    }

    private fun app(a: MainActivity) = a.application as App
}
