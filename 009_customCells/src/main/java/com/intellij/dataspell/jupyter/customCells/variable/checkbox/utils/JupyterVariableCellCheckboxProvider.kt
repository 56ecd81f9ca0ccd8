/*
 * Supplies code generation, metadata setup, the toolbar panel and a name-editing popup for
 * checkbox cells. generateCode turns stored metadata into a Python boolean assignment; for
 * example, name flag with value false gives "flag = False". It returns null when metadata is
 * missing or the name is null or blank, so the cell emits no code. initializeMetadata and
 * showSettingsPopup both store the default-filled metadata, so later reads and copy calls find
 * stored values.
 */
package com.intellij.dataspell.jupyter.customCells.variable.checkbox.utils

import com.intellij.dataspell.jupyter.customCells.JupyterCustomCellsBundle
import com.intellij.dataspell.jupyter.customCells.ui.JupyterVariableCellToolbarSupport
import com.intellij.dataspell.jupyter.customCells.variable.checkbox.metadata.variableCheckboxMetadata
import com.intellij.dataspell.jupyter.customCells.variable.checkbox.metadata.variableCheckboxMetadataOrDefault
import com.intellij.dataspell.jupyter.customCells.variable.codegen.JupyterVariableCellProvider
import com.intellij.dataspell.jupyter.customCells.variable.settings.JupyterVariableCellSettingsProvider
import com.intellij.dataspell.jupyter.customCells.variable.ui.showDynamicTextFieldsPopup
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.editor.impl.EditorImpl
import java.awt.Component
import java.awt.Point
import javax.swing.JComponent
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

object JupyterVariableCellCheckboxProvider : JupyterVariableCellProvider, JupyterVariableCellToolbarSupport, JupyterVariableCellSettingsProvider {
  override val cellType: JupyterCellType = JupyterCellType.CHECKBOX

  override fun generateCode(cell: JupyterCell): String? {
    val settings = cell.variableCheckboxMetadata ?: return null
    val variableName = settings.variableName
    if (variableName.isNullOrBlank()) {
      return null
    }
    // The Boolean becomes the Python literal True or False.
    return "$variableName = ${if (settings.variableValue) "True" else "False"}"
  }

  override fun initializeMetadata(cell: JupyterCell) {
    cell.variableCheckboxMetadata = cell.variableCheckboxMetadataOrDefault
  }

  override fun createPanel(editor: EditorImpl, cell: EditorCell): JComponent {
    // Builds a new panel on each call.
    return JupyterCheckboxToolbarPanel(editor, cell)
  }

  override fun showSettingsPopup(cell: JupyterCell, anchorComponent: Component?, anchorPoint: Point?) {
    // Stored first so the callback's copy has metadata to work from instead of producing null.
    cell.variableCheckboxMetadata = cell.variableCheckboxMetadataOrDefault
    val variableName = cell.variableCheckboxMetadata?.variableName ?: ""

    val titlesToValues = listOf(
      Pair(JupyterCustomCellsBundle.message("jupyter.custom.cell.text.variable.name.label"), variableName)
    )

    // Only the name changes; copy keeps the stored value. An empty or non-String result stores an
    // empty name, for which generateCode then returns null.
    showDynamicTextFieldsPopup(titlesToValues, { results ->
      val newName = results.getOrNull(0) as? String ?: ""
      val metadata = cell.variableCheckboxMetadata
      cell.variableCheckboxMetadata = metadata?.copy(variableName = newName)
    }, anchorComponent, anchorPoint)
  }
}
