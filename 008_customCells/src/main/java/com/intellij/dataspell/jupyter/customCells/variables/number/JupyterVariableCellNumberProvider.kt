/*
 * Connects number cells to the shared variable-cell framework through one singleton. It acts as
 * the typed provider, its own toolbar support and its own settings provider. Metadata is stored
 * under the "number" key. generateCode turns that metadata into a Python assignment, and
 * createPanel wraps a new number component in the common cell panel. showSettingsPopup edits the
 * name and increment step. The number cell type provider uses the same getMetadata and setMetadata
 * calls to read and rename variables.
 */
package com.intellij.dataspell.jupyter.customCells.variables.number

import com.intellij.dataspell.jupyter.customCells.variables.VariablesJupyterCellsBundle
import com.intellij.dataspell.jupyter.customCells.variables.api.JupyterVariableCellProvider
import com.intellij.dataspell.jupyter.customCells.variables.api.PYTHON_IDENTIFIER
import com.intellij.dataspell.jupyter.customCells.variables.api.JupyterVariableCellSettingsProvider
import com.intellij.dataspell.jupyter.customCells.variables.api.JupyterVariableCellToolbarSupport
import com.intellij.dataspell.jupyter.customCells.variables.ui.JupyterVariableCellPanel
import com.intellij.dataspell.jupyter.customCells.variables.ui.showDynamicTextFieldsPopup
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.editor.impl.EditorImpl
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import java.awt.Component
import java.awt.Point
import javax.swing.JComponent

internal object JupyterVariableCellNumberProvider : JupyterVariableCellProvider.Typed<JupyterVariableCellNumberMetadata>,
                                                    JupyterVariableCellToolbarSupport,
                                                    JupyterVariableCellSettingsProvider {
  override val toolbarSupport: JupyterVariableCellToolbarSupport = this
  override val settingsProvider: JupyterVariableCellSettingsProvider = this

  override val cellType: JupyterCellType = JUPYTER_CELL_TYPE_NUMBER_FIELD
  override val metadataKey: String = "number"

  override val defaultMetadata: JupyterVariableCellNumberMetadata = JupyterVariableCellNumberMetadata()

  /**
   * A name that is not a Python identifier, a blank one included, produces no code at all, so such a cell assigns
   * nothing.
   */
  override fun generateCode(metadata: JupyterVariableCellNumberMetadata): String? {
    // For example, name "x" with value 2.5 gives "x = 2.5". The value is printed with its own
    // toString, so an integer 3 gives "x = 3".
    return metadata.variableName.takeIf { PYTHON_IDENTIFIER.matches(it) }?.let { name ->
      "$name = ${metadata.variableValue}"
    }
  }

  override fun createPanel(editor: EditorImpl, cell: EditorCell): JComponent {
    return JupyterVariableCellPanel(editor, cell, this, JupyterVariableCellNumberComponent())
  }

  override fun showSettingsPopup(cell: JupyterCell, anchorComponent: Component?, anchorPoint: Point?) {
    val metadata = getMetadata(cell)
    val initialName = metadata?.variableName.orEmpty()
    val initialIncrement = metadata?.incrementValue

    val namePromptText = VariablesJupyterCellsBundle.message("jupyter.custom.cell.text.variable.name.label")
    val incrementPromptText = VariablesJupyterCellsBundle.message("jupyter.custom.cell.text.increment.size.label")
    val initialValues = listOf(
      namePromptText to initialName,
      incrementPromptText to initialIncrement.toString(),
    )

    val defaultVariableName = VariablesJupyterCellsBundle.message("jupyter.custom.cell.number.variable.name.default")

    // The values come back in the order of initialValues: the name first, then the increment.
    showDynamicTextFieldsPopup(initialValues, { newValues ->
      val newVariableName = newValues.getOrNull(0).orEmpty().ifEmpty {
        defaultVariableName
      }
      // Increment text that does not parse as a number, such as "abc", falls back to 1.0.
      val newIncrementSize = newValues.getOrNull(1)?.toDoubleOrNull() ?: 1.0
      // Reading the metadata again when the popup is confirmed keeps the cell's current value
      // rather than the value from when the popup opened. If the metadata is gone, nothing is
      // saved.
      val updatedMetadata = getMetadata(cell) ?: return@showDynamicTextFieldsPopup
      setMetadata(
        cell, updatedMetadata.copy(
          variableName = newVariableName,
          incrementValue = newIncrementSize
        )
      )
    }, anchorComponent, anchorPoint)
  }
}
