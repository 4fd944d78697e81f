/*
 * Shows the block screen while the flag is true; when it is false, a suspended manifest keeps the
 * screen shown, otherwise a visible block screen is hidden and playback resumes.
 */
package br.com.ralratro.tv

import android.view.View

import kotlinx.coroutines.flow.FlowCollector

class ShowPlayerBlockedCollector(private val activity: MainActivity) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        val m = activity.app.sync.manifest.value
        // The second argument is true for this flag and false for a manifest suspension.
        if (value) activity.showBlocked(m, true)
        else if (m?.suspended == true) activity.showBlocked(m, false)
        else if (activity.suspendedView.visibility == View.VISIBLE) { activity.suspendedView.visibility = View.GONE; activity.playNext() }
    }
}
