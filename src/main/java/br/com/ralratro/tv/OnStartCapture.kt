/*
 * Captures the screen through activity.captureJpeg, passing 960 and 60.
 */
package br.com.ralratro.tv

class OnStartCapture(private val activity: MainActivity) {
    suspend operator fun invoke() = activity.captureJpeg(960, 60)
}
