package br.com.ralratro.tv

import android.content.Context

/** Preferências da TV (arquivo "ralratro"): vínculo e o que a Sync guarda entre reinícios. */
class Prefs(context: Context) {
    private val sp = context.getSharedPreferences("ralratro", Context.MODE_PRIVATE)

    var token: String?
        get() = sp.getString("token", null)
        set(v) = sp.edit().putString("token", v).apply()

    var deviceId: String?
        get() = sp.getString("deviceId", null)
        set(v) = sp.edit().putString("deviceId", v).apply()

    /** Hora (do servidor) da última resposta dele; 0 = nunca respondeu. */
    var lastAnswerAt: Long
        get() = sp.getLong("lastAnswerAt", 0L)
        set(v) = sp.edit().putLong("lastAnswerAt", v).apply()

    /** Texto do último manifesto recebido, para tocar sem rede após reiniciar. */
    var manifestJson: String?
        get() = sp.getString("manifestJson", null)
        set(v) = sp.edit().putString("manifestJson", v).apply()
}
