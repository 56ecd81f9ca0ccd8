/*
 * Bundles a primary action, an optional dropdown group and the action place string.
 */
package com.intellij.dataspell.charteditor

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction

data class ChartEditorActions(
  val primaryAction: AnAction,
  val moreActions: ActionGroup? = null,
  val actionPlace: String = "ChartEditor.SplitButton"
)
