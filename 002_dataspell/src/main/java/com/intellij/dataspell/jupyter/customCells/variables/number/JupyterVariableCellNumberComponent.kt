/*
 * Edits a numeric variable cell: a header shows the variable name, and a spinner holds the value
 * using the step size taken from metadata. setState pushes metadata into the name property and the
 * spinner model, and getState reads them back into a new metadata object. Every change to the
 * spinner model calls notifyStateChanged, including changes made by setState when the value or the
 * step differs.
 */
package com.intellij.dataspell.jupyter.customCells.variables.number

import com.intellij.dataspell.jupyter.customCells.variables.VariablesJupyterCellsBundle
import com.intellij.dataspell.jupyter.customCells.variables.ui.JupyterVariableCellComponent
import com.intellij.dataspell.jupyter.customCells.variables.ui.jupyterVariableCellHeader
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.ui.dsl.builder.panel
import javax.swing.JComponent
import javax.swing.JSpinner
import javax.swing.SpinnerNumberModel
import javax.swing.SwingConstants

class JupyterVariableCellNumberComponent : JupyterVariableCellComponent<JupyterVariableCellNumberMetadata>() {
    private val variableNameProperty = AtomicProperty("")

    /**
     * The model has no bounds and starts at 0.0 with a step of 0.0, so the arrows do nothing until
     * setState supplies a step.
     */
    private val spinnerNumberModel = SpinnerNumberModel(0.0, null, null, 0.0)

    init {
        spinnerNumberModel.addChangeListener {
            notifyStateChanged()
        }
    }

    override fun build(requiresExecution: ObservableProperty<Boolean>): JComponent {
        // The spinner is made transparent, and its text is left-aligned when it uses a number
        // editor.
        val numberSpinner = JSpinner(spinnerNumberModel).apply {
            isOpaque = false
            (editor as? JSpinner.NumberEditor)?.textField?.horizontalAlignment = SwingConstants.LEFT
        }

        return panel {
            jupyterVariableCellHeader(variableNameProperty,
                                      VariablesJupyterCellsBundle.message("jupyter.custom.cell.number.variable.type"),
                                      requiresExecution)

            row {
                cell(numberSpinner)
            }
        }
    }

    /**
     * The cast assumes the step size is a Double, as the initial model's step is.
     */
    override fun getState() = JupyterVariableCellNumberMetadata(variableNameProperty.get(),
                                                                spinnerNumberModel.number,
                                                                spinnerNumberModel.stepSize as Double)

    override fun setState(data: JupyterVariableCellNumberMetadata) {
        variableNameProperty.set(data.variableName)
        spinnerNumberModel.value = data.variableValue
        spinnerNumberModel.stepSize = data.incrementValue
    }

    /**
     * Only an exactly empty name counts as needing settings, so a name of spaces does not.
     */
    override fun requiresSettings(data: JupyterVariableCellNumberMetadata): Boolean =
        data.variableName == ""
}
