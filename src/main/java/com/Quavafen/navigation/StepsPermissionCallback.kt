/*
 * Routes the home screen's permission result to the steps view model.
 */
package com.Quavafen.navigation

import com.Quavafen.features.steps.presentation.StepsViewModel

// ─── Callbacks handed to the home screen ──────────────────────────────────────

class StepsPermissionCallback(
    private val stepsViewModel: StepsViewModel,
) : (Boolean) -> Unit {
    /**
     * True calls onPermissionGranted, false calls onPermissionDenied, never both.
     */
    override fun invoke(granted: Boolean) {
        if (granted) stepsViewModel.onPermissionGranted()
        else stepsViewModel.onPermissionDenied()
    }
}
