/*
 * Renders a checkbox cell as one row: the checkbox, a name label that checks the name is a valid
 * Python identifier, and a greyed type label. Two observable properties hold the state: the
 * checkbox is bound to the boolean one, and the label reads the name one. getState and setState
 * convert between these properties and the metadata object. Each click also calls
 * notifyStateChanged.
 */
package com.intellij.dataspell.jupyter.customCells.variables.checkbox

import com.intellij.dataspell.jupyter.customCells.variables.VariablesJupyterCellsBundle
import com.intellij.dataspell.jupyter.customCells.variables.ui.JupyterVariableCellComponent
import com.intellij.dataspell.jupyter.customCells.variables.ui.LabelWithPythonIdentifierErrorChecking
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.observable.util.bind
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.RightGap
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.UIUtil
import javax.swing.JComponent

internal class JupyterVariableCellCheckboxComponent : JupyterVariableCellComponent<JupyterVariableCellCheckboxMetadata>() {
  /**
   * Stays empty until setState supplies a name; while it is empty, requiresSettings reports true.
   */
  private val variableNameProperty = AtomicProperty("")
  private val variableValueProperty = AtomicBooleanProperty(false)

  override fun build(): JComponent {
    val checkbox = JBCheckBox().apply {
      bind(variableValueProperty)
      // Makes the checkbox non-opaque so the panel background shows behind it.
      isOpaque = false
      // Swing fires action events for user clicks, not for programmatic selection changes, so
      // setState updating the checkbox through the binding does not call notifyStateChanged.
      addActionListener {
        notifyStateChanged()
      }
    }
    return panel {
      row {
        cell(checkbox)
          .gap(RightGap.SMALL)

        cell(LabelWithPythonIdentifierErrorChecking(variableNameProperty))

        label(VariablesJupyterCellsBundle.message("jupyter.custom.cell.checkbox.variable.type"))
          .applyToComponent {
            foreground = UIUtil.getLabelDisabledForeground()
          }
      }
    }
  }

  override fun getState() = JupyterVariableCellCheckboxMetadata(variableName = variableNameProperty.get(),
                                                                variableValue = variableValueProperty.get())

  override fun setState(data: JupyterVariableCellCheckboxMetadata) {
    variableValueProperty.set(data.variableValue)
    variableNameProperty.set(data.variableName)
  }

  /**
   * Only an exactly empty name counts as needing settings; a non-empty name that is not a valid
   * identifier does not.
   */
  override fun requiresSettings(data: JupyterVariableCellCheckboxMetadata): Boolean {
    return data.variableName == "";
  }
}
