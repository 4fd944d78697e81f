/*
 * Reports a screenshot command's result to the API under its request id: the JPEG bytes on
 * success, or else the capture error's message.
 */
package br.com.ralratro.tv

class HandleCommandScreenshotUpload(private val jpeg: Result<ByteArray>, private val activity: MainActivity, private val command: Command.Screenshot) {
    suspend operator fun invoke() {
        // Any failure here is caught and dropped.
        runCatching {
            val failure = jpeg.exceptionOrNull()
            // getOrThrow runs only when there is no failure, so it never throws here.
            if (failure == null) activity.app.api.uploadScreenshot(command.requestId, jpeg.getOrThrow())
            else activity.app.api.screenshotError(command.requestId, failure.message ?: "falha na captura")
        }
    }
}
