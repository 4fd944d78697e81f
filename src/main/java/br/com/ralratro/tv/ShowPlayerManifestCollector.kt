package br.com.ralratro.tv

import android.view.View

import kotlinx.coroutines.flow.FlowCollector

class ShowPlayerManifestCollector(private val activity: MainActivity) : FlowCollector<Manifest?> {
    override suspend fun emit(value: Manifest?) {
        // Look and ticker apply before the block checks, so even the blocked screen gets them.
        value?.let { activity.applyLook(it); activity.applyTicker(it) }
        // trava offline e suspensão remota mostram a mesma tela de bloqueio
        if (activity.app.sync.offlineLocked.value) { activity.showBlocked(value, true); return }
        // A null manifest is not treated as suspended.
        if (value?.suspended == true) { activity.showBlocked(value, false); return }
        // Leaving the blocked screen restarts playback; otherwise start only if nothing is
        // playing.
        if (activity.suspendedView.visibility == View.VISIBLE) { activity.suspendedView.visibility = View.GONE; activity.playNext() }
        else if (activity.playing == null) activity.playNext()
        else if (value != null && activity.upcoming?.manifestVersion != value.version) {
            // nova versão do manifest: descarta o item pré-preparado e prepara de novo
            activity.discardUpcoming()
            activity.prepareUpcoming()
        }
    }
}
