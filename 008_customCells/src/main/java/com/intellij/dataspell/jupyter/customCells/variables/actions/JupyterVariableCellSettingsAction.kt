/*
 * Opens the settings popup for a text field, dropdown, checkbox or number field variable cell.
 * actionPerformed maps the primary selected cell's ordinal to the notebook's cell model and reads
 * its Jupyter cell type. It then hands the cell to the settings provider for that type, anchoring
 * the popup at the mouse position when a mouse event triggered it. The updater enables and shows
 * the action only when the selected cell interval has one of those four types.
 */
package com.intellij.dataspell.jupyter.customCells.variables.actions

import com.intellij.dataspell.jupyter.customCells.variables.api.JupyterVariableCellSettingsProvider
import com.intellij.dataspell.jupyter.customCells.variables.checkbox.JUPYTER_CELL_TYPE_CHECKBOX
import com.intellij.dataspell.jupyter.customCells.variables.dropdown.JUPYTER_CELL_TYPE_DROPDOWN
import com.intellij.dataspell.jupyter.customCells.variables.number.JUPYTER_CELL_TYPE_NUMBER_FIELD
import com.intellij.dataspell.jupyter.customCells.variables.text.JUPYTER_CELL_TYPE_TEXT_FIELD
import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.jupyter.core.jupyter.actions.JupyterEditorActionBase
import com.intellij.jupyter.core.jupyter.editor.JupyterCellLinesProvider
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.notebooks.visualization.cellSelectionModel
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import java.awt.event.MouseEvent

class JupyterVariableCellSettingsAction : JupyterEditorActionBase() {

  override fun actionPerformed(event: AnActionEvent) {
    val editor = event.getData(CommonDataKeys.EDITOR) ?: return
    val selectionModel = editor.cellSelectionModel
    val currentCellLines = selectionModel?.primarySelectedCell ?: return
    val file = editor.getNotebookFile()
    // The interval's ordinal indexes the notebook's cells; if no cell exists at that index,
    // nothing happens.
    val cell = file.notebook.getCellOrNull(currentCellLines.ordinal) ?: return
    val cellType = cell.cellTypeProvider.jupyterCellType
    val owner = event.inputEvent?.component
    // The anchor is null when the action is not triggered by a mouse event, for example from the
    // keyboard.
    val anchor = (event.inputEvent as? MouseEvent)?.locationOnScreen
    val provider = JupyterVariableCellSettingsProvider.forCellType(cellType)
    // Cell types without a registered settings provider make this a no-op.
    provider?.showSettingsPopup(cell, owner, anchor)
  }

  override fun createActionUpdater(): JupyterActonUpdater {
    // Adds the variable-cell check as an enabled-and-visible condition to the updater derived from
    // the base one.
    return super.createActionUpdater().derive {
      addEnabledAndVisibleProvider { action: JupyterEditorAction, e: AnActionEvent -> isVariableCellEnabled(action, e) }
    }
  }

  private fun isVariableCellEnabled(action: JupyterEditorAction, event: AnActionEvent): Boolean =
    NotebookDataContext.getSelectedCellInterval(event.dataContext)?.let { cellLines ->
      return when (JupyterCellLinesProvider.Util.getJupyterCellType(cellLines)) {
        JUPYTER_CELL_TYPE_TEXT_FIELD,
        JUPYTER_CELL_TYPE_DROPDOWN,
        JUPYTER_CELL_TYPE_CHECKBOX,
        JUPYTER_CELL_TYPE_NUMBER_FIELD,
          -> true

        else -> false
      }
    } ?: false

}
