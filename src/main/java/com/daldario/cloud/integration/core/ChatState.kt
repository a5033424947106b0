/*
 * Tracks a chat's current state name inside a StateData and reports transitions through
 * onStateChanged. The init block and the observable setter both bind StateData.stateChanged to
 * this object's lambda, which reports the transition with null data. Replacing the whole StateData
 * reports the new StateData as data instead. inc advances the state with the incNextState mapping:
 * for example Active and Left become Ended, and any unmapped state becomes Left.
 */
package com.daldario.cloud.integration.core

import kotlin.properties.Delegates

@Deprecated("Will be removed in a future release")
class ChatState(
    state: StateData = StateData("Idle"),
    incNextState: (String) -> String = {
        when( it ) {
            ChatStates.Active -> "Ended"
            ChatStates.Left -> "Ended"
            ChatStates.BotTransfer -> "BotTransferEnded"
            ChatStates.UnavailableForm -> ChatStates.Inactive
            else -> ChatStates.Left
        }
    },
    onStateChanged: (String, String, Any?) -> Unit = { _, _, _ -> }
) {
    var stateChanged: (String, String) -> Unit = { prevState, curState ->
        onStateChanged( prevState, curState, null )
    }

    init {
        // Binds the initial StateData to the same listener that the observable setter gives to any
        // StateData that replaces it.
        state.stateChanged = stateChanged
    }

    // Replacing the state data rebinds the change listener and reports the transition
    var chatState: StateData by Delegates.observable(state) { _, old, new ->
        new.stateChanged = stateChanged
        onStateChanged(old.state, new.state, new)
    }

    private var incToNextState = incNextState

    // Returns the next state name without changing chatState, unlike inc.
    fun incNextState(): String = incToNextState(chatState.state)

    // A String matches on the current state name; another ChatState matches when its StateData is
    // equal.
    override fun equals(other: Any?): Boolean = if( other is String ) chatState.state == other else if( other is ChatState ) chatState == other.chatState else false
    override fun hashCode() = chatState.hashCode()
    override fun toString() = chatState.state
    fun set(state: String) { chatState.state = state }
    fun set(state: StateData) { chatState = state }
    fun inc(): ChatState {
        this.chatState.state = incToNextState(this.chatState.state)
        return this
    }
    fun contains(state: String): Boolean = this.chatState.state == state
}
