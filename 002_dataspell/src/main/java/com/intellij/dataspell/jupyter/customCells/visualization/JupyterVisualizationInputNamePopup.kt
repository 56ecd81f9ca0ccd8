/*
 * Asks in a popup for the variable name of a visualization cell and saves the typed name in that
 * cell's notebook metadata. The base popup shows the dialog, using the two text overrides, and the
 * listener from getPopupListener saves the field when the popup closes.
 */
package com.intellij.dataspell.jupyter.customCells.visualization

import com.intellij.jupyter.core.jupyter.data.input.JupyterDataInputCellProperty
import com.intellij.jupyter.core.jupyter.data.input.JupyterDataInputUniqueNameGenerator
import com.intellij.jupyter.core.jupyter.data.input.JupyterDataInputVariablePopup
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import javax.swing.JTextField

class JupyterVisualizationInputNamePopup(
  internal val editor: Editor,
  internal val editorCell: EditorCell,
  name: JupyterDataInputCellProperty,
  nameGenerator: JupyterDataInputUniqueNameGenerator
) : JupyterDataInputVariablePopup(editor, name, nameGenerator) {
  override fun getTextBeforeVariableName(): String {
    return VisualizationCellsBundle.message("jupyter.cell.visualization.variable.text")
  }
  override fun getTextForPopup(): String {
    return VisualizationCellsBundle.message("jupyter.cell.visualization.variable.popup.text")
  }

  override fun getPopupListener(textField: JTextField): JBPopupListener {
    return object : VariablePopupListener(this, textField) {
      /**
       * Runs after the base listener's close handling, whatever the event. The cell is found by
       * the editor cell's interval ordinal, so that ordinal must match the notebook's cell index.
       */
      override fun onClosed(event: LightweightWindowEvent) {
        super.onClosed(event)
        val notebook = editor.getNotebookFile().notebook
        val notebookCell = notebook.getCell(editorCell.interval.ordinal)
        // Stores a copy of the existing or default metadata with variableName set to the field's
        // text.
        notebookCell.setVisualizationMetadata(
          notebookCell.getVisualizationMetadataOrDefault().copy(
            variableName = textField.text)
        )
      }
    }
  }
}
