/*
 * Shows a boolean variable cell as a checkbox beside a name header. Two atomic properties hold the
 * variable name and value. build binds the checkbox to the value property and the header to the
 * name property, and getState and setState convert between those properties and the checkbox
 * metadata. User clicks report a change through notifyStateChanged.
 */
package com.intellij.dataspell.jupyter.customCells.variables.checkbox

import com.intellij.dataspell.jupyter.customCells.variables.VariablesJupyterCellsBundle
import com.intellij.dataspell.jupyter.customCells.variables.ui.JupyterVariableCellComponent
import com.intellij.dataspell.jupyter.customCells.variables.ui.jupyterVariableCellHeader
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.openapi.observable.util.bind
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.RightGap
import com.intellij.ui.dsl.builder.panel
import javax.swing.JComponent

class JupyterVariableCellCheckboxComponent : JupyterVariableCellComponent<JupyterVariableCellCheckboxMetadata>() {
    private val variableNameProperty = AtomicProperty("")
    private val variableValueProperty = AtomicBooleanProperty(false)

    override fun build(requiresExecution: ObservableProperty<Boolean>): JComponent {
        val variableCheckBox = JBCheckBox().apply {
            // Ties the checkbox selection to variableValueProperty, so a value set by setState
            // shows in the box and a click changes what getState reads.
            bind(variableValueProperty)

            isOpaque = false
            // Swing fires action events on user clicks but not on programmatic selection changes,
            // so setState does not trigger this notification.
            addActionListener { notifyStateChanged() }
        }

        return panel {
            row {
                cell(variableCheckBox).gap(RightGap.SMALL)

                jupyterVariableCellHeader(
                    variableNameProperty,
                    VariablesJupyterCellsBundle.message("jupyter.custom.cell.checkbox.variable.type"),
                    requiresExecution
                )
            }
        }
    }

    override fun getState() = JupyterVariableCellCheckboxMetadata(
        variableName = variableNameProperty.get(),
        variableValue = variableValueProperty.get(),
    )

    override fun setState(data: JupyterVariableCellCheckboxMetadata) {
        // Both values are set before the next state read; getState always rebuilds metadata
        // from these two properties.
        variableValueProperty.set(data.variableValue)
        variableNameProperty.set(data.variableName)
    }

    /**
     * Settings are needed only while the variable name is empty; the boolean value plays no part.
     */
    override fun requiresSettings(data: JupyterVariableCellCheckboxMetadata): Boolean = data.variableName == ""
}
