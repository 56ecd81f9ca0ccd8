/*
 * Shows a toolbar with a variable-name label and a text field for a text variable cell, and keeps
 * both in sync with the cell's stored text metadata. Typing in the field writes the new value into
 * that metadata. After the panel is built, and on every cell change, checkVariableName fills in
 * bundle defaults when the name or value is missing and offers a rename popup. Otherwise it copies
 * the stored name and value into the label and field.
 */
package com.intellij.dataspell.jupyter.customCells.variable.text.utils

import com.intellij.dataspell.jupyter.customCells.JupyterCustomCellsBundle
import com.intellij.dataspell.jupyter.customCells.ui.JupyterVariableCellToolbarPanelBase
import com.intellij.dataspell.jupyter.customCells.variable.text.metadata.JupyterVariableCellTextMetadata
import com.intellij.dataspell.jupyter.customCells.variable.text.metadata.variableTextMetadata
import com.intellij.dataspell.jupyter.customCells.variable.text.metadata.variableTextMetadataOrDefault
import com.intellij.dataspell.jupyter.customCells.variable.ui.LabelWithPythonIdentifierErrorChecking
import com.intellij.dataspell.jupyter.customCells.variable.ui.showDynamicTextFieldsPopup
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.ui.DocumentAdapter
import com.intellij.ui.components.JBTextField
import com.intellij.util.ui.UIUtil
import javax.swing.JComponent
import javax.swing.SwingUtilities
import javax.swing.event.DocumentEvent
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

/**
 * Custom toolbar panel for Jupyter text cells.
 *
 * Layout:
 *  variable name label, text cell type label
 *  input field
 */
class TextToolbarPanelJupyter(editor: EditorImpl, cell: EditorCell) : JupyterVariableCellToolbarPanelBase(editor, cell, JupyterCellType.TEXT_FIELD) {
  /**
   * Both are assigned only in buildMainPanel, so checkVariableName must not run before the panel
   * has been built.
   */
  private lateinit var variableNameLabel: LabelWithPythonIdentifierErrorChecking
  private lateinit var textField: JBTextField

  /**
   * Falls back to the default without storing it, so this can return defaults the cell does not
   * yet hold.
   */
  override fun getMetadata(): JupyterVariableCellTextMetadata? = notebookCell?.variableTextMetadataOrDefault

  override fun isNewVariableCell(): Boolean = getMetadata()?.variableName.isNullOrEmpty()

  override fun initializeMetadata() {
    notebookCell?.let { cell -> cell.variableTextMetadata = cell.variableTextMetadataOrDefault }
  }

  override fun buildMainPanel(): JComponent {
    // Reads stored metadata, not the default, so a cell without metadata starts with an empty name
    // and value.
    val meta = notebookCell?.variableTextMetadata
    val varName = meta?.variableName ?: ""
    val varValue = meta?.variableValue ?: ""

    variableNameLabel = LabelWithPythonIdentifierErrorChecking(varName)

    textField = JBTextField().apply {
      text = varValue
      columns = 50
      isOpaque = false
    }

    textField.document.addDocumentListener(object : DocumentAdapter() {
      override fun textChanged(e: DocumentEvent) {
        // The cell is looked up again by ordinal on each edit. If the stored metadata is null,
        // copy yields null and nothing is stored.
        intervalPointer?.let { pointer ->
          notebook.getCell(pointer.ordinal)?.let { cell ->
            cell.variableTextMetadata = cell.variableTextMetadata?.copy(variableValue = textField.text)
            infoLabel.isVisible = true
          }
        }
      }
    })

    // Deferred to a later event-dispatch turn, so the check and any popup run after this panel has
    // been returned.
    SwingUtilities.invokeLater { checkVariableName() }

    return com.intellij.ui.dsl.builder.panel {
      row {
        cell(variableNameLabel)
        label(JupyterCustomCellsBundle.message("jupyter.custom.cell.text.variable.type")).applyToComponent {
          foreground = UIUtil.getLabelDisabledForeground()
        }
      }

      row {
        cell(textField)
      }
    }.apply {
      isOpaque = false
    }
  }

  private fun checkVariableName() {
    if (intervalPointer == null) return
    val updatedCell = notebookCell ?: return

    // A stored empty name or a null value counts as incomplete, and so does absent metadata.
    if (updatedCell.variableTextMetadata?.variableName.isNullOrEmpty() || updatedCell.variableTextMetadata?.variableValue == null) {
      val defaultName = JupyterCustomCellsBundle.message("jupyter.custom.cell.text.variable.name.default")
      val defaultValue = JupyterCustomCellsBundle.message("jupyter.custom.cell.text.variable.value.default")

      // Positional copy with the default name and value. If the cell has no stored metadata, null
      // is written back.
      intervalPointer?.let { pointer ->
        notebook.getCell(pointer.ordinal)?.let { cell ->
          cell.variableTextMetadata = cell.variableTextMetadata?.copy(defaultName, defaultValue)
        }
      }

      variableNameLabel.text = defaultName
      // Setting the text fires the document listener, which stores the value again and shows
      // infoLabel.
      textField.text = defaultValue

      val fields = listOf(
        JupyterCustomCellsBundle.message("jupyter.custom.cell.text.variable.name.label") to defaultName
      )

      // The popup's callback stores only the new name, and an empty string if no value comes back.
      showDynamicTextFieldsPopup(
        fields,
        { values ->
          val newName = values.getOrNull(0) ?: ""
          intervalPointer?.let { pointer ->
            notebook.getCell(pointer.ordinal)?.let { cell ->
              cell.variableTextMetadata = cell.variableTextMetadata?.copy(variableName = newName)
            }
          }
          variableNameLabel.text = newName
        }
      )

      return
    }

    val newName = updatedCell.variableTextMetadata?.variableName ?: ""
    // The label is updated, and infoLabel shown, only when the stored name differs from the
    // displayed one.
    if (variableNameLabel.text != newName) {
      variableNameLabel.text = newName
      infoLabel.isVisible = true
    }

    val newVal = updatedCell.variableTextMetadata?.variableValue ?: ""
    // Guarded so an equal value does not fire the document listener and rewrite the metadata.
    if (textField.text != newVal) textField.text = newVal
  }

  override fun onCellChanged() {
    super.onCellChanged()
    checkVariableName()
  }
}
