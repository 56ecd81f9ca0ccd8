/*
 * Shows a text variable cell as a name label with Python identifier checking, a dimmed type label
 * and a value field, laid out by build in a UI DSL panel. State round-trips through
 * JupyterVariableCellTextMetadata: setState pushes the name and value into the property and the
 * field, getState reads them back, and each edit to the field calls notifyStateChanged.
 */
package com.intellij.dataspell.jupyter.customCells.variables.text

import com.intellij.dataspell.jupyter.customCells.variables.VariablesJupyterCellsBundle.message
import com.intellij.dataspell.jupyter.customCells.variables.ui.JupyterVariableCellComponent
import com.intellij.dataspell.jupyter.customCells.variables.ui.LabelWithPythonIdentifierErrorChecking
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.ui.DocumentAdapter
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.UIUtil
import javax.swing.JComponent
import javax.swing.event.DocumentEvent

class JupyterVariableCellTextComponent : JupyterVariableCellComponent<JupyterVariableCellTextMetadata>() {
  /**
   * Width of the field in columns, not pixels.
   */
  private val TEXT_WIDTH = 50

  private val variableNameProperty = AtomicProperty("")

  private val textField = JBTextField("").apply {
    columns = TEXT_WIDTH
    isOpaque = false

    // Swing fires this on each text change, including the text assignment in setState, not only on
    // typing.
    document.addDocumentListener(object : DocumentAdapter() {
      override fun textChanged(e: DocumentEvent) {
        notifyStateChanged()
      }
    })
  }

  override fun build(): JComponent {
    return panel {
      row {
        cell(LabelWithPythonIdentifierErrorChecking(variableNameProperty))
        label(message("jupyter.custom.cell.text.variable.type"))
          .applyToComponent { foreground = UIUtil.getLabelDisabledForeground() }
      }

      row {
        cell(textField)
      }
    }
  }

  override fun setState(data: JupyterVariableCellTextMetadata) {
    textField.text = data.variableValue
    variableNameProperty.set(data.variableName)
  }

  override fun getState(): JupyterVariableCellTextMetadata {
    return JupyterVariableCellTextMetadata(variableNameProperty.get(), textField.text)
  }

  /**
   * Only an exactly empty name asks for settings; a name made of spaces does not.
   */
  override fun requiresSettings(data: JupyterVariableCellTextMetadata): Boolean = data.variableName == ""
}
