package com.Quavafen.navigation

object Routes {
    /** Fills the "peer_steps/{peerId}" route that QuavafenNavHost registers. */
    fun peerSteps(peerId: String): String = "peer_steps/$peerId"
}
