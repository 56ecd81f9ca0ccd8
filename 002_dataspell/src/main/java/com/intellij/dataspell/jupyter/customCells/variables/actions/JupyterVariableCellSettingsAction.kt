/*
 * Opens the settings popup for the selected variable cell: a text field, dropdown, checkbox or
 * number field cell. The updater enables and shows the action only when the selected cell interval
 * has one of those four types. When run, the action finds the notebook cell behind the primary
 * selected cell by its ordinal and reads the cell's type. It then hands the cell, plus an anchor
 * taken from the triggering input event, to the settings provider registered for that type.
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
import com.intellij.notebooks.visualization.getCellSelectionModel
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import java.awt.event.MouseEvent

class JupyterVariableCellSettingsAction: JupyterEditorActionBase() {
  override fun actionPerformed(event: AnActionEvent) {
    val editor = event.getData(CommonDataKeys.EDITOR) ?: return
    val inplaceEditor = getCellSelectionModel(editor)
    // Only the primary selected cell is used, so with several cells selected the popup is shown
    // for that one alone.
    val lineToClick = inplaceEditor?.primarySelectedCell ?: return
    val notebookFile = editor.getNotebookFile()
    // If no notebook cell exists at the interval's ordinal, the action ends silently.
    val cell = notebookFile.notebook.getCellOrNull(lineToClick.ordinal) ?: return
    val cellType = cell.cellTypeProvider.getJupyterCellType()

    val anchorComponent = event.inputEvent?.component
    // Only a mouse event carries a screen location; for other triggers the point is null and the
    // provider gets just the component, which may also be null.
    val anchorPoint = (event.inputEvent as? MouseEvent)?.locationOnScreen
    // When forCellType finds no provider for the type, no popup is shown.
    JupyterVariableCellSettingsProvider.forCellType(cellType)?.showSettingsPopup(cell, anchorComponent, anchorPoint)
  }

  override fun createActionUpdater(): JupyterActonUpdater {
    return super.createActionUpdater().derive {
      addEnabledAndVisibleProvider { _, event ->
        val interval = NotebookDataContext.getSelectedCellInterval(event.dataContext) ?: return@addEnabledAndVisibleProvider false
        // An interval with no Jupyter cell type also hides the action.
        val type = JupyterCellLinesProvider.Util.getJupyterCellType(interval) ?: return@addEnabledAndVisibleProvider false
        return@addEnabledAndVisibleProvider type == JUPYTER_CELL_TYPE_TEXT_FIELD ||
                                           type == JUPYTER_CELL_TYPE_DROPDOWN ||
                                           type == JUPYTER_CELL_TYPE_CHECKBOX ||
                                           type == JUPYTER_CELL_TYPE_NUMBER_FIELD
      }
    }
  }
}
