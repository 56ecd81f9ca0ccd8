/*
 * Builds the toolbar panel for a Jupyter number-variable cell: a name label and an unbounded
 * spinner, both seeded from the cell's number metadata. Spinner edits are written back into the
 * notebook cell's metadata by copying it. After the panel is built, and on every cell change,
 * checkVariableName brings the label and step size in line with the metadata. A cell without a
 * name gets a default name and a popup asking for the name and the increment.
 */
package com.intellij.dataspell.jupyter.customCells.variable.number.utils

import com.intellij.dataspell.jupyter.customCells.JupyterCustomCellsBundle
import com.intellij.dataspell.jupyter.customCells.ui.JupyterVariableCellToolbarPanelBase
import com.intellij.dataspell.jupyter.customCells.variable.number.metadata.JupyterVariableCellNumberMetadata
import com.intellij.dataspell.jupyter.customCells.variable.number.metadata.variableNumberMetadata
import com.intellij.dataspell.jupyter.customCells.variable.number.metadata.variableNumberMetadataOrDefault
import com.intellij.dataspell.jupyter.customCells.variable.ui.LabelWithPythonIdentifierErrorChecking
import com.intellij.dataspell.jupyter.customCells.variable.ui.showDynamicTextFieldsPopup
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.UIUtil
import javax.swing.JComponent
import javax.swing.JSpinner
import javax.swing.SpinnerNumberModel
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

class NumberToolbarPanelJupyter(editor: EditorImpl, cell: EditorCell) :
  JupyterVariableCellToolbarPanelBase(editor, cell, JupyterCellType.NUMBER_FIELD) {

  private lateinit var variableNameLabel: LabelWithPythonIdentifierErrorChecking
  private lateinit var numberSpinner: JSpinner
  private lateinit var spinnerNumberModel: SpinnerNumberModel

  override fun getMetadata(): JupyterVariableCellNumberMetadata? = notebookCell?.variableNumberMetadataOrDefault

  override fun initializeMetadata() {
    // Writes the existing or default metadata back, so later copy calls on variableNumberMetadata
    // have an object to copy.
    notebookCell?.let { it.variableNumberMetadata = it.variableNumberMetadataOrDefault }
  }

  /**
   * A missing or empty name counts as new.
   */
  override fun isNewVariableCell() = getMetadata()?.variableName.isNullOrEmpty()

  override fun buildMainPanel(): JComponent {
    // Reads the raw metadata, so a missing value falls back to name "", step 1.0 and value 0.0.
    val meta = notebookCell?.variableNumberMetadata
    val variableName = meta?.variableName ?: ""
    val increment = meta?.incrementValue ?: 1.0
    val currentValue: Number = meta?.variableValue ?: 0.0

    variableNameLabel = LabelWithPythonIdentifierErrorChecking(variableName)
    // Null minimum and maximum leave the spinner unbounded.
    spinnerNumberModel = SpinnerNumberModel(currentValue, null, null, increment)
    numberSpinner = JSpinner(spinnerNumberModel).apply {
      isOpaque = false
      (editor as? JSpinner.NumberEditor)?.textField?.apply {
        // Applies only when the spinner's editor is a NumberEditor.
        columns = 40
        horizontalAlignment = SwingConstants.LEFT
      }
    }
    // The cell is looked up again by the pointer's ordinal on each change. Without a pointer, the
    // edit is not saved.
    numberSpinner.addChangeListener {
      val newVal = spinnerNumberModel.number
      intervalPointer?.let {
        notebook.getCell(it.ordinal)?.apply {
          variableNumberMetadata = variableNumberMetadata?.copy(variableValue = newVal)
          infoLabel.isVisible = true
        }
      }
    }

    // Deferred to a later event-dispatch pass, so a popup for a fresh cell opens after the panel
    // is returned.
    SwingUtilities.invokeLater { checkVariableName() }
    return panel {
      row {
        cell(variableNameLabel)
        label(JupyterCustomCellsBundle.message("jupyter.custom.cell.number.variable.type")).applyToComponent {
          foreground = UIUtil.getLabelDisabledForeground()
        }
      }
      row { cell(numberSpinner) }
    }.apply { isOpaque = false }
  }

  private fun checkVariableName() {
    // Does nothing while the cell has no interval pointer.
    if (intervalPointer == null) return
    val updatedCell = notebookCell ?: return
    val variableName = updatedCell.variableNumberMetadata?.variableName ?: ""
    val increment = updatedCell.variableNumberMetadata?.incrementValue ?: 1.0
    if (variableName.isEmpty()) {
      // A fresh cell gets a default name, then the user is asked for the name and the increment
      val defaultName = JupyterCustomCellsBundle.message("jupyter.custom.cell.number.variable.name.default")
      intervalPointer?.let {
        notebook.getCell(it.ordinal)?.apply {
          variableNumberMetadata = variableNumberMetadata?.copy(variableName = defaultName)
        }
      }
      variableNameLabel.text = defaultName

      showDynamicTextFieldsPopup(listOf(
        JupyterCustomCellsBundle.message("jupyter.custom.cell.text.variable.name.label") to defaultName,
        JupyterCustomCellsBundle.message("jupyter.custom.cell.text.increment.size.label") to increment.toString()
      ), { values ->
        val newName = values.getOrNull(0) ?: ""
        // An increment that does not parse, such as "abc", becomes 1.0, while "0.5" gives a step
        // of 0.5.
        val newInc = values.getOrNull(1)?.toDoubleOrNull() ?: 1.0
        intervalPointer?.let {
          notebook.getCell(it.ordinal)?.apply {
            // Confirming the popup also resets the stored value to 0.0.
            variableNumberMetadata = variableNumberMetadata?.copy(variableName = newName, variableValue = 0.0, incrementValue = newInc)
          }
        }
        variableNameLabel.text = newName
        // If the value differs, this fires the change listener, which stores 0.0 again and shows
        // the info label.
        spinnerNumberModel.value = 0.0
        spinnerNumberModel.stepSize = newInc
        (numberSpinner.editor as? JSpinner.NumberEditor)?.textField?.apply {
          columns = 40
          horizontalAlignment = SwingConstants.LEFT
        }
        revalidate()
        repaint()
      })
    } else {
      val newName = updatedCell.variableNumberMetadata?.variableName ?: ""
      // The info label is shown only when the name really changed.
      if (variableNameLabel.text != newName) {
        variableNameLabel.text = newName
        infoLabel.isVisible = true
      }
      val newInc = updatedCell.variableNumberMetadata?.incrementValue ?: 1.0
      // The step size is refreshed from the metadata on every check.
      spinnerNumberModel.stepSize = newInc
    }
  }

  override fun onCellChanged() {
    super.onCellChanged()
    // Re-running the check makes name or increment changes made elsewhere show up in the panel.
    checkVariableName()
  }
}
