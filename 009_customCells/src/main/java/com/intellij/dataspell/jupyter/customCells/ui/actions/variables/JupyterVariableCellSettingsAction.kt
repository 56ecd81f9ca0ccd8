/*
 * Opens a settings popup for the notebook cell holding the editor's primary selection, and offers
 * the action only when the selected cell interval is a text field, dropdown, checkbox or number
 * field cell. actionPerformed finds the cell by its ordinal in the notebook file, reads its
 * Jupyter cell type and asks the provider registry for a settings provider of that type. The
 * updater works from the event's data context instead, so it needs no editor.
 */
package com.intellij.dataspell.jupyter.customCells.ui.actions.variables

import com.intellij.dataspell.jupyter.customCells.variable.codegen.JupyterVariableCellProviderRegistry
import com.intellij.jupyter.core.core.impl.actions.JupyterActonUpdater
import com.intellij.jupyter.core.jupyter.actions.JupyterEditorActionBase
import com.intellij.jupyter.core.jupyter.editor.JupyterCellLinesProvider.Util.getJupyterCellType
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.notebooks.visualization.getCellSelectionModel
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import java.awt.event.MouseEvent
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

class JupyterVariableCellSettingsAction : JupyterEditorActionBase() {
    override fun actionPerformed(event: AnActionEvent) {
        // A missing editor, selection model, primary cell or notebook cell at that index ends the
        // action silently.
        val editor = event.getData(CommonDataKeys.EDITOR) ?: return
        val currentCell = editor.getCellSelectionModel()?.primarySelectedCell ?: return
        // The selection's ordinal is used directly as the index into the notebook file's cells.
        val cellIndex = currentCell.ordinal
        val cell = editor.getNotebookFile().notebook.getCellOrNull(cellIndex) ?: return
        val cellType = cell.cellTypeProvider.getJupyterCellType()
        // The popup is anchored to the invoking component and, for mouse events, to the click location
        val component = event.inputEvent?.component
        // Null when the action came from the keyboard or another non-mouse input.
        val location = (event.inputEvent as? MouseEvent)?.locationOnScreen
        // No popup appears when the registry has no settings provider for this cell type.
        JupyterVariableCellProviderRegistry.getSettingsProvider(cellType)?.showSettingsPopup(cell, component, location)
    }

    override fun createActionUpdater(): JupyterActonUpdater = super.createActionUpdater().derive {
        addEnabledAndVisibleProvider { _, event ->
            val range = NotebookDataContext.getSelectedCellInterval(event.dataContext)
            val cellType = range?.getJupyterCellType()
            // A null interval or cell type compares unequal to all four, so the action is then
            // hidden and disabled.
            cellType == JupyterCellType.TEXT_FIELD
                    || cellType == JupyterCellType.DROPDOWN
                    || cellType == JupyterCellType.CHECKBOX
                    || cellType == JupyterCellType.NUMBER_FIELD
        }
    }
}
