package br.com.ralratro.tv

/** Comandos que o painel manda pelo WebSocket. */
sealed class Command {
    data class Screenshot(val requestId: String) : Command()
}
