/*
 * Lets the home screen request a sync by calling triggerSync on the steps view model.
 */
package com.Quavafen.navigation

import com.Quavafen.features.steps.presentation.StepsViewModel

class StepsSyncAction(
    private val stepsViewModel: StepsViewModel,
) : () -> Unit {
    override fun invoke() {
        stepsViewModel.triggerSync()
    }
}
