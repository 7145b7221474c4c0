/*
 * Navigates to the route that Routes.peerSteps builds from the selected peer's id.
 */
package com.Quavafen.navigation

import androidx.navigation.NavHostController
import com.Quavafen.features.connections.domain.model.PeerInfo

class PeerSelectedAction(
    private val navController: NavHostController,
) : (PeerInfo) -> Unit {
    override fun invoke(peer: PeerInfo) {
        navController.navigate(Routes.peerSteps(peer.id))
    }
}
