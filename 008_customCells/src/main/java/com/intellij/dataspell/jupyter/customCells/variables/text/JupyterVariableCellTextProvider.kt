/*
 * A single object provides text variable cells. It supplies the cell type, the metadata key and
 * the defaults, turns metadata into a Python assignment, builds the cell panel and opens the
 * rename popup. It returns itself as both its toolbar support and its settings provider, so all
 * three roles share one instance. Metadata is read and written through getMetadata and
 * setMetadata.
 */
package com.intellij.dataspell.jupyter.customCells.variables.text

import com.intellij.dataspell.jupyter.customCells.variables.VariablesJupyterCellsBundle.message
import com.intellij.dataspell.jupyter.customCells.variables.api.JupyterVariableCellProvider
import com.intellij.dataspell.jupyter.customCells.variables.api.PYTHON_IDENTIFIER
import com.intellij.dataspell.jupyter.customCells.variables.api.JupyterVariableCellSettingsProvider
import com.intellij.dataspell.jupyter.customCells.variables.api.JupyterVariableCellToolbarSupport
import com.intellij.dataspell.jupyter.customCells.variables.api.toPythonStringLiteral
import com.intellij.dataspell.jupyter.customCells.variables.ui.JupyterVariableCellPanel
import com.intellij.dataspell.jupyter.customCells.variables.ui.showDynamicTextFieldsPopup
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.editor.impl.EditorImpl
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import java.awt.Component
import java.awt.Point
import javax.swing.JComponent

object JupyterVariableCellTextProvider : JupyterVariableCellProvider.Typed<JupyterVariableCellTextMetadata>,
                                         JupyterVariableCellToolbarSupport,
                                         JupyterVariableCellSettingsProvider {
  override val toolbarSupport: JupyterVariableCellToolbarSupport
    get() = this

  override val settingsProvider: JupyterVariableCellSettingsProvider
    get() = this

  override val cellType: JupyterCellType = JUPYTER_CELL_TYPE_TEXT_FIELD

  override val metadataKey: String = "text"

  override val defaultMetadata: JupyterVariableCellTextMetadata = JupyterVariableCellTextMetadata()

  /**
   * Yields null when the name does not match PYTHON_IDENTIFIER, so no code is generated.
   * Otherwise, for name x and value hi, it yields x = followed by hi as rendered by
   * toPythonStringLiteral.
   */
  override fun generateCode(metadata: JupyterVariableCellTextMetadata) = metadata.variableName.takeIf { PYTHON_IDENTIFIER.matches(it) }?.let { variableName -> "$variableName = ${metadata.variableValue.toPythonStringLiteral()}" }

  override fun createPanel(editor: EditorImpl, cell: EditorCell): JComponent {
    // Pairs this provider with a new text component, so each panel gets its own field and name
    // property.
    return JupyterVariableCellPanel(editor, cell, JupyterVariableCellTextProvider, JupyterVariableCellTextComponent())
  }

  override fun showSettingsPopup(cell: JupyterCell, anchorComponent: Component?, anchorPoint: Point?) {
    val labelName = message("jupyter.custom.cell.text.variable.name.label")
    val defaultName = message("jupyter.custom.cell.text.variable.name.default")
    // For a cell without metadata, the popup starts at the localized default name.
    val variableName = getMetadata(cell)?.let { it.variableName } ?: defaultName

    showDynamicTextFieldsPopup(listOf(labelName to variableName), { values ->
      val newName = values.getOrNull(0) ?: ""
      // Metadata is read again when the popup returns, so a cell that no longer has metadata is
      // left untouched. An empty entry is replaced by the default name.
      getMetadata(cell)?.let { original -> setMetadata(cell, original.copy(variableName = newName.ifEmpty { defaultName })) }
    }, anchorComponent, anchorPoint)
  }
}
