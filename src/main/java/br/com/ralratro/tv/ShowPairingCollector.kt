/*
 * Calls activity.showPairing on every emission and ignores the Unit value.
 */
package br.com.ralratro.tv

import kotlinx.coroutines.flow.FlowCollector

class ShowPairingCollector(private val activity: MainActivity) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        activity.showPairing()
    }
}
