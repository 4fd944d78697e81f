package br.com.ralratro.tv

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** Mantém a Sync rodando enquanto a TV está vinculada; pede para ser reiniciado pelo sistema. */
class ControlService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val app = application as App
        if (app.prefs.token != null) app.sync.start()
        return START_STICKY
    }
}
