/*
 * Shows a number variable cell as a name label with a dimmed type label on one row and a number
 * spinner below it. setState puts metadata into a name property and a spinner model, and getState
 * reads them back into new metadata. Both fields exist from construction, so state set before
 * build appears in the spinner that build later creates. Any change to the spinner model calls
 * notifyStateChanged.
 */
package com.intellij.dataspell.jupyter.customCells.variables.number

import com.intellij.dataspell.jupyter.customCells.variables.VariablesJupyterCellsBundle
import com.intellij.dataspell.jupyter.customCells.variables.ui.JupyterVariableCellComponent
import com.intellij.dataspell.jupyter.customCells.variables.ui.LabelWithPythonIdentifierErrorChecking
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.UIUtil
import javax.swing.JComponent
import javax.swing.JSpinner
import javax.swing.SpinnerNumberModel
import javax.swing.SwingConstants

/**
 * This component represents a panel with a variable name label and
 * a number spinner that allows to set the value of the variable.
 */
class JupyterVariableCellNumberComponent : JupyterVariableCellComponent<JupyterVariableCellNumberMetadata>() {
  /**
   * Sets the width of the spinner's text field in columns, not pixels.
   */
  private val TEXT_WIDTH = 40

  private val variableNameProperty = AtomicProperty("")
  /**
   * The minimum and maximum are null, so the value is unbounded. The step stays 0.0 until setState
   * applies incrementValue.
   */
  private val spinnerNumberModel = SpinnerNumberModel(0.0, null, null, 0.0)

  init {
    // Runs for value and step changes made by setState as well as for user edits.
    spinnerNumberModel.addChangeListener { notifyStateChanged() }
  }

  override fun build(): JComponent {
    val numberSpinner = JSpinner(spinnerNumberModel)
    numberSpinner.isOpaque = false
    (numberSpinner.editor as? JSpinner.NumberEditor)?.textField?.apply {
      columns = TEXT_WIDTH
      horizontalAlignment = SwingConstants.LEFT
    }

    return panel {
      row {
        cell(LabelWithPythonIdentifierErrorChecking(variableNameProperty))
        label(VariablesJupyterCellsBundle.message("jupyter.custom.cell.number.variable.type")).applyToComponent {
          foreground = UIUtil.getLabelDisabledForeground()
        }
      }
      row {
        cell(numberSpinner)
      }
    }
  }

  override fun setState(data: JupyterVariableCellNumberMetadata) {
    variableNameProperty.set(data.variableName)
    spinnerNumberModel.value = data.variableValue
    spinnerNumberModel.stepSize = data.incrementValue
  }

  override fun getState(): JupyterVariableCellNumberMetadata {
    val variableName = variableNameProperty.get()
    val value = spinnerNumberModel.number
    // The cast holds because the constructor and setState only ever store Double steps.
    val stepSize = spinnerNumberModel.stepSize as Double
    return JupyterVariableCellNumberMetadata(variableName, value, stepSize)
  }

  override fun requiresSettings(data: JupyterVariableCellNumberMetadata): Boolean {
    // Only an empty name asks for settings. A non-empty name that is not a valid identifier does
    // not.
    return data.variableName == ""
  }
}
