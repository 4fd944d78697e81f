/*
 * Passes each collected Command to activity.handleCommand, so the flow waits until each one is
 * handled.
 */
package br.com.ralratro.tv

import kotlinx.coroutines.flow.FlowCollector

class CommandCollector(private val activity: MainActivity) : FlowCollector<Command> {
    override suspend fun emit(value: Command) {
        activity.handleCommand(value)
    }
}
