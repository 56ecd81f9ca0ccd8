/*
 * Supplies the number-field variable cell type. It seeds a cell's number metadata with defaults,
 * builds that cell's toolbar panel, turns the metadata into an assignment line, and opens a popup
 * for editing the name and step size. All of these read or write the same
 * `cell.variableNumberMetadata`, so defaults must be stored before a later edit is copied onto it.
 */
package com.intellij.dataspell.jupyter.customCells.variable.number.utils

import com.intellij.dataspell.jupyter.customCells.JupyterCustomCellsBundle
import com.intellij.dataspell.jupyter.customCells.ui.JupyterVariableCellToolbarSupport
import com.intellij.dataspell.jupyter.customCells.variable.codegen.JupyterVariableCellProvider
import com.intellij.dataspell.jupyter.customCells.variable.number.metadata.variableNumberMetadata
import com.intellij.dataspell.jupyter.customCells.variable.number.metadata.variableNumberMetadataOrDefault
import com.intellij.dataspell.jupyter.customCells.variable.settings.JupyterVariableCellSettingsProvider
import com.intellij.dataspell.jupyter.customCells.variable.ui.showDynamicTextFieldsPopup
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.editor.impl.EditorImpl
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import java.awt.Component
import java.awt.Point
import javax.swing.JComponent

object JupyterVariableCellNumberProvider : JupyterVariableCellProvider, JupyterVariableCellToolbarSupport, JupyterVariableCellSettingsProvider {
  override val cellType: JupyterCellType = JupyterCellType.NUMBER_FIELD

  override fun initializeMetadata(cell: JupyterCell) {
    cell.variableNumberMetadata = cell.variableNumberMetadataOrDefault
  }

  override fun createPanel(editor: EditorImpl, cell: EditorCell): JComponent {
    return NumberToolbarPanelJupyter(editor, cell )
  }

  /**
   * Emits nothing when metadata is absent or the name is blank; a missing value falls back to 0,
   * so name "x" with a null value gives "x = 0".
   */
  override fun generateCode(cell: JupyterCell): String? {
    val meta = cell.variableNumberMetadata ?: return null
    val name = meta.variableName
    if (name.isNullOrBlank()) return null
    val variableValue = meta.variableValue ?: 0
    return "$name = $variableValue"
  }

  override fun showSettingsPopup(cell: JupyterCell, anchorComponent: Component?, anchorPoint: Point?) {
    // Storing defaults first gives the callback's `copy` a non-null receiver; otherwise `?.copy`
    // would yield null and the user's edits would be dropped.
    cell.variableNumberMetadata = cell.variableNumberMetadataOrDefault

    val varName = cell.variableNumberMetadata?.variableName ?: ""
    val currentIncrement = cell.variableNumberMetadata?.incrementValue

    val fieldDescriptors = listOf(
      JupyterCustomCellsBundle.message("jupyter.custom.cell.text.variable.name.label") to varName,
      JupyterCustomCellsBundle.message("jupyter.custom.cell.text.increment.size.label") to currentIncrement.toString(),
    )

    showDynamicTextFieldsPopup(
      fieldDescriptors = fieldDescriptors,
      onValuesChanged = { values ->
        val newName = values.getOrNull(0) ?: ""
        val newIncrementSize = values.getOrNull(1)?.toDoubleOrNull() ?: 1.0

        cell.variableNumberMetadata = cell.variableNumberMetadata?.copy(
          variableName = newName,
          variableValue = 0.0,
          incrementValue = newIncrementSize,
        )
      },
      anchorComponent = anchorComponent,
      anchorPoint = anchorPoint,

    )
  }
}
