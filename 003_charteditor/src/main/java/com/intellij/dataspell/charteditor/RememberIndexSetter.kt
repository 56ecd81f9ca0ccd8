package com.intellij.dataspell.charteditor

import androidx.compose.runtime.State

/**
 * Applies [apply] with the given index through the most recent update callback.
 */
class RememberIndexSetter(
    private val currentOnUpdateDelegate: State<((DSChartEntity) -> DSChartEntity) -> Unit>,
    private val apply: (DSChartEntity, Int) -> DSChartEntity
) : (Int) -> Unit {

    override fun invoke(idx: Int) {
        // The callback is read at call time, not at construction, so a kept setter always reaches
        // the latest update function.
        val onUpdateRemembered = currentOnUpdateDelegate.value
        onUpdateRemembered { entity -> apply(entity, idx) }
    }
}
