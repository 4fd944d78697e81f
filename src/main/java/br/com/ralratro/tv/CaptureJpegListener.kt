/*
 * Turns PixelCopy's callback into a coroutine result: the waiting continuation resumes with true
 * only when the copy reports success.
 */
package br.com.ralratro.tv

import android.view.PixelCopy

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

class CaptureJpegListener(private val cont: CancellableContinuation<Boolean>) : PixelCopy.OnPixelCopyFinishedListener {
    override fun onPixelCopyFinished(result: Int) {
        cont.resume(result == PixelCopy.SUCCESS)
    }
}
