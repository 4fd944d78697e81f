package br.com.ralratro.tv

import android.app.Application
import android.content.Intent

/** Aplicação: guarda as peças compartilhadas pela tela e pelo serviço. */
class App : Application() {
    lateinit var prefs: Prefs
        private set
    val api by lazy { Api(prefs) }
    val sync by lazy { Sync(this) }
    val store by lazy { Store(filesDir) }
    val logs = Logs()

    @Volatile var activityVisible = false

    /** Captura da própria tela, enquanto a MainActivity está visível. */
    @Volatile var ownFrameProvider: (suspend () -> ByteArray?)? = null

    override fun onCreate() {
        super.onCreate()
        prefs = Prefs(this)
    }

    fun startControlService() {
        startService(Intent(this, ControlService::class.java))
    }
}
