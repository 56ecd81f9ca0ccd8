package com.intellij.dataspell.jupyter.customCells.dataWrangler

import com.intellij.jupyter.core.jupyter.helper.getNotebookFileOrNull
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.editor.Editor
import com.intellij.ui.components.panels.NonOpaquePanel
import java.awt.FlowLayout
import javax.swing.JLabel

/**
 * The input of a Data Wrangler cell: the input and output frame names, the steps, and the actions of the group
 * "DataWranglerCellToolbar" (edit in Data Wrangler, convert to code).
 */
class DataWranglerToolbarPanel(editor: Editor, cell: EditorCell) : NonOpaquePanel(FlowLayout(FlowLayout.LEFT)) {
  init {
    // Any missing link leaves metadata null and the labels show "?": no notebook file, no
    // notebook, or no cell at the ordinal.
    val metadata = editor.getNotebookFileOrNull()?.notebookOrNull?.getCellOrNull(cell.interval.ordinal)?.getDataWranglerMetadataOrDefault()
    add(JLabel("${metadata?.inputVariableName ?: "?"} → ${metadata?.variableName ?: "?"}"))
    // Each step shows as operation(key=value, ...), from the map entries' text. With no metadata
    // or no steps, no step labels are added.
    metadata?.steps?.forEach { step -> add(JLabel("${step.operation}(${step.parameters.entries.joinToString(", ")})")) }
    (ActionManager.getInstance().getAction("DataWranglerCellToolbar") as? ActionGroup)?.let { group ->
      val toolbar = ActionManager.getInstance().createActionToolbar("EditorTab", group, true)
      // The toolbar's actions take their data context from the editor rather than from this panel.
      toolbar.targetComponent = editor.contentComponent
      add(toolbar.component)
    }
  }
}
