package br.com.ralratro.tv

/** Senha de saída do modo kiosk: o exitPassword do manifesto é a própria senha. */
object ExitPassword {
    fun verify(typed: String, password: String): Boolean = typed == password
}
