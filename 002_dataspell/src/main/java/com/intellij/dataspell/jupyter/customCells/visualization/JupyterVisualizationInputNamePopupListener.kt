/*
 * When a visualization cell's variable-name popup closes, runs the base listener's handling first
 * and then writes the text field's content into that cell's visualization metadata.
 */
package com.intellij.dataspell.jupyter.customCells.visualization

import com.intellij.jupyter.core.jupyter.data.input.JupyterDataInputVariablePopup
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import javax.swing.JTextField

class JupyterVisualizationInputNamePopupListener(private val popup: JupyterVisualizationInputNamePopup,
                                                 private val textField: JTextField)
  : JupyterDataInputVariablePopup.VariablePopupListener(popup, textField) {

  override fun onClosed(event: LightweightWindowEvent) {
    super.onClosed(event)

    val notebook = popup.editor.getNotebookFile().notebook
    val notebookCell = notebook.getCell(popup.editorCell.interval.ordinal)
    // Copying the existing or default metadata keeps its other fields, such as the vega spec, and
    // replaces only variableName.
    notebookCell.setVisualizationMetadata(notebookCell.getVisualizationMetadataOrDefault().copy(variableName = textField.text))
  }
}
