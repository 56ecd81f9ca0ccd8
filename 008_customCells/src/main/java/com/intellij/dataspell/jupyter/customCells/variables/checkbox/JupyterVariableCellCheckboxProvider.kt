/*
 * A single provider object for checkbox cells that also serves as its own toolbar support and
 * settings provider. It names the cell type and metadata key, and turns stored metadata into one
 * Python assignment. It also builds each cell's panel around a new checkbox component. Its
 * settings popup renames the variable by reading the current metadata and writing back a copy, so
 * the checked value is kept.
 */
package com.intellij.dataspell.jupyter.customCells.variables.checkbox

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
import java.awt.Component
import java.awt.Point
import javax.swing.JComponent
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

internal object JupyterVariableCellCheckboxProvider :
  JupyterVariableCellProvider.Typed<JupyterVariableCellCheckboxMetadata>,
  JupyterVariableCellToolbarSupport,
  JupyterVariableCellSettingsProvider {

  /**
   * Both properties return this, so the object itself handles toolbar and settings calls.
   */
  override val toolbarSupport: JupyterVariableCellToolbarSupport get() = this
  override val settingsProvider: JupyterVariableCellSettingsProvider get() = this

  override val cellType: JupyterCellType = JUPYTER_CELL_TYPE_CHECKBOX
  override val metadataKey: String = "checkbox"
  override val defaultMetadata: JupyterVariableCellCheckboxMetadata = JupyterVariableCellCheckboxMetadata()

  /**
   * No code is emitted for a name that is not a Python identifier, a blank one included. Example: name "flag",
   * checked, gives "flag = True".
   */
  override fun generateCode(metadata: JupyterVariableCellCheckboxMetadata): String? {
    if (!PYTHON_IDENTIFIER.matches(metadata.variableName)) {
      return null
    }
    // Python spells booleans True and False, so the Kotlin Boolean is mapped by hand instead of
    // being interpolated, which would give "true".
    return "${metadata.variableName} = ${if (metadata.variableValue) "True" else "False"}"
  }

  override fun createPanel(editor: EditorImpl, cell: EditorCell): JComponent {
    // A new component is created for each panel, so every cell has its own name and value
    // properties.
    return JupyterVariableCellPanel(editor, cell, this, JupyterVariableCellCheckboxComponent())
  }

  override fun showSettingsPopup(cell: JupyterCell, anchorComponent: Component?, anchorPoint: Point?) {
    val variableNameLabel = VariablesJupyterCellsBundle.message("jupyter.custom.cell.checkbox.variable.name.label")
    // Pre-fills the field when the cell has no metadata, and replaces a name the user clears.
    val variableNameDefault = VariablesJupyterCellsBundle.message("jupyter.custom.cell.checkbox.variable.name.default")

    // A missing or non-String first value becomes empty, and then the default name. If the cell
    // has no metadata when the popup is confirmed, nothing is written.
    showDynamicTextFieldsPopup(
      fieldDescriptors = listOf(
        variableNameLabel to (getMetadata(cell)?.variableName ?: variableNameDefault),
      ),
      onFieldsChosen = { data ->
        val newName = (data.getOrNull(0) as? String).orEmpty()
        getMetadata(cell)?.let { metadata ->
          setMetadata(cell, metadata.copy(variableName = newName.ifEmpty { variableNameDefault }))
        }
      },
      anchorComponent = anchorComponent,
      anchorPoint = anchorPoint,
    )
  }
}
