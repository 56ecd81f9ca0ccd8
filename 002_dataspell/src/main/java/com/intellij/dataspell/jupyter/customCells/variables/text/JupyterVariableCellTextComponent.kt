/*
 * Edits a text variable cell, with a header that shows the variable name and type label above a
 * single text field that holds the value. Every edit to the field calls notifyStateChanged, which
 * passes the listener a fresh metadata object built from the current name and text. setState
 * writes the stored value into the field and the name into the header property.
 */
package com.intellij.dataspell.jupyter.customCells.variables.text

import com.intellij.dataspell.jupyter.customCells.variables.VariablesJupyterCellsBundle
import com.intellij.dataspell.jupyter.customCells.variables.ui.JupyterVariableCellComponent
import com.intellij.dataspell.jupyter.customCells.variables.ui.jupyterVariableCellHeader
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.ui.DocumentAdapter
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.panel
import javax.swing.JComponent
import javax.swing.event.DocumentEvent

internal class JupyterVariableCellTextComponent : JupyterVariableCellComponent<JupyterVariableCellTextMetadata>() {
  private val variableNameProperty = AtomicProperty("")

  /**
   * Used as the field's column count, which sets its preferred width in character columns rather
   * than pixels.
   */
  private val TEXT_WIDTH = 50
  private val textField = JBTextField("").apply {
    columns = TEXT_WIDTH
    isOpaque = false
    document.addDocumentListener(object : DocumentAdapter() {
      override fun textChanged(e: DocumentEvent) {
        notifyStateChanged()
      }
    })
  }

  override fun build(requiresExecution: ObservableProperty<Boolean>): JComponent {
    return panel {
      jupyterVariableCellHeader(
        variableNameProperty,
        VariablesJupyterCellsBundle.message("jupyter.custom.cell.text.variable.type"),
        requiresExecution,
      )
      row {
        cell(textField)
      }
    }
  }

  override fun setState(data: JupyterVariableCellTextMetadata) {
    textField.text = data.variableValue
    variableNameProperty.set(data.variableName)
  }

  /**
   * A new metadata object is built on each call from the header's name property and the field's
   * current text.
   */
  override fun getState() = JupyterVariableCellTextMetadata(variableNameProperty.get(), textField.text)

  override fun requiresSettings(data: JupyterVariableCellTextMetadata): Boolean {
    // An empty variable name marks a cell that has not been configured yet, so the caller can ask
    // for settings.
    return data.variableName == ""
  }
}
