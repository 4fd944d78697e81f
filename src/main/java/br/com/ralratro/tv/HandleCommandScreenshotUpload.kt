package br.com.ralratro.tv

class HandleCommandScreenshotUpload(private val jpeg: Result<ByteArray>, private val activity: MainActivity, private val command: Command) {
    suspend operator fun invoke() {
        // Any failure here, including the cast to Command.Screenshot, is caught and dropped.
        runCatching {
            val failure = jpeg.exceptionOrNull()
            if (failure == null) activity.app.api.uploadScreenshot((command as Command.Screenshot).requestId, jpeg.getOrThrow())
            else activity.app.api.screenshotError((command as Command.Screenshot).requestId, failure.message ?: "falha na captura")
        }
    }
}
