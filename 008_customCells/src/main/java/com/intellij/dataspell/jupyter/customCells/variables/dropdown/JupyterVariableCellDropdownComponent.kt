/*
 * Edits a dropdown-style variable cell by showing one of two panels in the same row, a
 * single-select combo box or a multi-select combo box, chosen by the multiSelect flag. setState
 * copies a JupyterVariableCellDropdownMetadata into shared properties and the active combo model,
 * and getState builds a new metadata object back from them. Both panels bind the same name
 * property, and any selection change in either combo calls notifyStateChanged.
 */
package com.intellij.dataspell.jupyter.customCells.variables.dropdown

import com.intellij.dataspell.jupyter.customCells.variables.VariablesJupyterCellsBundle
import com.intellij.dataspell.jupyter.customCells.variables.ui.JupyterVariableCellComponent
import com.intellij.dataspell.jupyter.customCells.variables.ui.LabelWithPythonIdentifierErrorChecking
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.observable.util.not
import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.MultiSelectComboBox
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.UIUtil
import javax.swing.DefaultComboBoxModel
import javax.swing.JComponent

class JupyterVariableCellDropdownComponent : JupyterVariableCellComponent<JupyterVariableCellDropdownMetadata>() {
  /**
   * Both panels' name labels are bound to this one property, so the name stays the same when the
   * visible panel switches.
   */
  private val variableNameProperty = AtomicProperty("")
  /**
   * Its value decides which panel build() makes visible, and which combo setState fills and
   * getState reads.
   */
  private val variableMultiSelectProperty = AtomicBooleanProperty(false)

  /**
   * Kept only so getState can return the option list unchanged, since neither combo is read back
   * for options.
   */
  private var options: List<String> = listOf()
  private val singleSelectComboModel = DefaultComboBoxModel(arrayOf<String>())

  private val multiSelectComboBox = MultiSelectComboBox(arrayOf<String>()).apply {
    isOpaque = false
    // The inner ComboBox children are also made non-opaque, not just the outer component.
    components.forEach {
      if (it is ComboBox<*>) {
        it.isOpaque = false
      }
    }
    setSelectedItems(selectedItems)
    addActionListener { notifyStateChanged() }
  }

  override fun build(): JComponent = panel {
    row {
      cell(createSingleSelectPanel()).visibleIf(variableMultiSelectProperty.not())
      cell(createMultiSelectPanel()).visibleIf(variableMultiSelectProperty)
    }
  }

  private fun createSingleSelectPanel() = panel {
    row {
      cell(LabelWithPythonIdentifierErrorChecking(variableNameProperty))
      label(VariablesJupyterCellsBundle.message("jupyter.custom.cell.text.variable.type")).applyToComponent {
        foreground = UIUtil.getLabelDisabledForeground()
      }
    }
    row {
      comboBox(singleSelectComboModel).component.apply {
        isOpaque = false
        addActionListener { notifyStateChanged() }
      }
    }
  }.apply { isOpaque = false }

  private fun createMultiSelectPanel() = panel {
    row {
      cell(LabelWithPythonIdentifierErrorChecking(variableNameProperty))
      label(VariablesJupyterCellsBundle.message("jupyter.custom.cell.text.variable.type")).applyToComponent {
        foreground = UIUtil.getLabelDisabledForeground()
      }
    }
    row {
      cell(multiSelectComboBox)
    }
  }.apply { isOpaque = false }

  override fun setState(data: JupyterVariableCellDropdownMetadata) {
    variableNameProperty.set(data.variableName)
    variableMultiSelectProperty.set(data.multiSelect)
    options = data.options

    // Only the combo that matches the mode is filled, so the hidden one can keep stale items.
    if (variableMultiSelectProperty.get()) {
      multiSelectComboBox.setItems(options)
      multiSelectComboBox.setSelectedItems(data.variableValue)
      multiSelectComboBox.repaint()
    } else {
      // Old items are cleared first, otherwise repeated setState calls would pile up options.
      singleSelectComboModel.removeAllElements()
      singleSelectComboModel.addAll(options)
      // An empty value list gives null here, so nothing is selected.
      singleSelectComboModel.selectedItem = data.variableValue.firstOrNull()
    }
  }

  override fun getState(): JupyterVariableCellDropdownMetadata {
    val variableName = variableNameProperty.get()
    val values = if (variableMultiSelectProperty.get()) {
      multiSelectComboBox.selectedItems.toList()
    } else {
      // With nothing selected this gives an empty list, and with "b" selected it gives ["b"].
      listOfNotNull(singleSelectComboModel.selectedItem?.toString())
    }

    return JupyterVariableCellDropdownMetadata(variableName, values, options, variableMultiSelectProperty.get())
  }

  /**
   * Settings are needed only while the variable name is still the empty string.
   */
  override fun requiresSettings(data: JupyterVariableCellDropdownMetadata): Boolean = data.variableName == ""
}
