/*
 * Shows a dropdown variable cell that works in single-select or multi-select mode. Both combo
 * widgets are built once and placed in the same row, and variableMultiSelectProperty decides which
 * one is visible. setState records the mode and options and fills only the widget for the active
 * mode. getState reads the selection from that same widget and returns the stored options
 * unchanged. Either widget's action listener reports edits through notifyStateChanged.
 */
package com.intellij.dataspell.jupyter.customCells.variables.dropdown

import com.intellij.dataspell.jupyter.customCells.variables.VariablesJupyterCellsBundle
import com.intellij.dataspell.jupyter.customCells.variables.ui.JupyterVariableCellComponent
import com.intellij.dataspell.jupyter.customCells.variables.ui.jupyterVariableCellHeader
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.openapi.observable.util.not
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.MultiSelectComboBox
import com.intellij.ui.dsl.builder.panel
import javax.swing.DefaultComboBoxModel
import javax.swing.JComponent

class JupyterVariableCellDropdownComponent : JupyterVariableCellComponent<JupyterVariableCellDropdownMetadata>() {
    private val variableNameProperty = AtomicProperty("")
    private val variableMultiSelectProperty = AtomicBooleanProperty(false)
    /**
     * Only setState assigns this list; getState copies it back into the metadata.
     */
    private var options: List<String> = listOf()

    private val singleSelectComboModel = DefaultComboBoxModel<String>(arrayOf())
    /**
     * The same widget instance is used across setState calls, and build places it into the
     * multi-select panel.
     */
    private val multiSelectComboBox = MultiSelectComboBox<String>().apply {
        isOpaque = false
        // Makes the combo boxes nested inside the multi-select widget transparent as well.
        components.forEach {
            if (it is ComboBox<*>) {
                it.isOpaque = false
            }
        }
        selectedItems = selectedItems
        addActionListener { notifyStateChanged() }
    }

    override fun build(requiresExecution: ObservableProperty<Boolean>): JComponent {
        return panel {
            jupyterVariableCellHeader(
                variableNameProperty,
                VariablesJupyterCellsBundle.message("jupyter.custom.cell.text.variable.type"),
                requiresExecution
            )

            row {
                // Both panels are always added, and the visibility bindings keep exactly one of
                // them shown.
                cell(createMultiSelectPanel()).visibleIf(variableMultiSelectProperty)
                cell(createSingleSelectPanel()).visibleIf(variableMultiSelectProperty.not())
            }
        }
    }

    private fun createSingleSelectPanel(): DialogPanel {
        return panel {
            row {
                comboBox(singleSelectComboModel).applyToComponent {
                    isOpaque = false
                    addActionListener { notifyStateChanged() }
                }
            }
        }.apply {
            isOpaque = false
        }
    }

    private fun createMultiSelectPanel(): DialogPanel {
        return panel {
            row {
                cell(multiSelectComboBox)
            }
        }.apply {
            isOpaque = false
        }
    }

    override fun getState() = JupyterVariableCellDropdownMetadata(
        variableName = variableNameProperty.get(),
        variableValue = if (variableMultiSelectProperty.get()) multiSelectComboBox.selectedItems.toList()
        else listOfNotNull(singleSelectComboModel.selectedItem?.toString()),
        options = options,
        multiSelect = variableMultiSelectProperty.get(),
    )

    override fun setState(data: JupyterVariableCellDropdownMetadata) {
        variableNameProperty.set(data.variableName)
        variableMultiSelectProperty.set(data.multiSelect)
        options = data.options
        if (variableMultiSelectProperty.get()) {
            multiSelectComboBox.items = options
            multiSelectComboBox.selectedItems = data.variableValue
            multiSelectComboBox.repaint()
        } else {
            // The model is cleared first, so calling setState again does not append a second copy
            // of the options.
            singleSelectComboModel.removeAllElements()
            singleSelectComboModel.addAll(options)
            // Single mode uses only the first stored value, and an empty value list leaves nothing
            // selected.
            singleSelectComboModel.selectedItem = data.variableValue.firstOrNull()
        }
    }

    /**
     * Settings are needed while the variable name is empty, whatever the options or selection are.
     */
    override fun requiresSettings(data: JupyterVariableCellDropdownMetadata): Boolean = data.variableName == ""
}
