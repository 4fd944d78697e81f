package br.com.ralratro.tv

import android.widget.ImageView
import android.widget.LinearLayout

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** One test a job of the app, through MainActivity against the backend stand-in. */
class JobsTest : AppTest() {

    @Test fun pairingShowsTheCodeAndOpensThePlayerWhenThePanelConfirmsIt() {
        val a = launch()
        assertTrue(a.shown(R.id.pairing))
        val code = a.findViewById<LinearLayout>(R.id.code)
        waitFor("code") { code.childCount == 6 }
        assertEquals(3, a.findViewById<LinearLayout>(R.id.steps).childCount)
        assertEquals(BuildConfig.PANEL_URL, a.text(R.id.panelUrl))
        assertEquals("Conectado ao servidor", a.text(R.id.connText))
        assertNotNull(a.findViewById<ImageView>(R.id.qr).drawable)

        assertTrue(backend.pair((0 until 6).joinToString("") { (code.getChildAt(it) as android.widget.TextView).text }))
        waitFor("paired") { a.shown(R.id.stage) }
        assertNotNull(app.prefs.token)
        assertTrue(!a.shown(R.id.pairing))
    }
}
