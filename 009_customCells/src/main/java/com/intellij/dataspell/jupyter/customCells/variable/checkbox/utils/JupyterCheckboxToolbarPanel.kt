/*
 * Shows a checkbox variable cell's toolbar: a checkbox, the variable name label and a greyed type
 * hint, all kept in step with the cell's checkbox metadata. buildMainPanel creates the components
 * and adds a listener that copies the checkbox state into the metadata. It also queues
 * checkVariableName, which onCellChanged calls again on every change. Reads go through
 * notebookCell, while writes go to the cell found from intervalPointer's ordinal.
 * checkVariableName uses both lateinit fields, so buildMainPanel has to run before it does.
 */
package com.intellij.dataspell.jupyter.customCells.variable.checkbox.utils

import com.intellij.dataspell.jupyter.customCells.JupyterCustomCellsBundle
import com.intellij.dataspell.jupyter.customCells.ui.JupyterVariableCellToolbarPanelBase
import com.intellij.dataspell.jupyter.customCells.variable.checkbox.metadata.JupyterVariableCellCheckboxMetadata
import com.intellij.dataspell.jupyter.customCells.variable.checkbox.metadata.variableCheckboxMetadata
import com.intellij.dataspell.jupyter.customCells.variable.checkbox.metadata.variableCheckboxMetadataOrDefault
import com.intellij.dataspell.jupyter.customCells.variable.ui.LabelWithPythonIdentifierErrorChecking
import com.intellij.dataspell.jupyter.customCells.variable.ui.showDynamicTextFieldsPopup
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.RightGap
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.UIUtil
import javax.swing.JComponent
import javax.swing.SwingUtilities
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

internal class JupyterCheckboxToolbarPanel(
  editor: EditorImpl,
  cell: EditorCell
) : JupyterVariableCellToolbarPanelBase(editor, cell, JupyterCellType.CHECKBOX) {
  /**
   * Assigned only in buildMainPanel; reading it earlier throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var variableNameLabel: LabelWithPythonIdentifierErrorChecking
  private lateinit var checkBox: JBCheckBox

  /**
   * Yields default-filled metadata even when nothing is stored, unlike variableCheckboxMetadata,
   * which is nullable until something is written.
   */
  override val metadata: JupyterVariableCellCheckboxMetadata?
    get() = notebookCell?.variableCheckboxMetadataOrDefault

  override fun isNewVariableCell(): Boolean {
    // True for no cell, no metadata, or a null or empty name; a blank name such as " " counts as
    // set here, though generateCode rejects it.
    return metadata?.variableName.isNullOrEmpty()
  }

  override fun initializeMetadata() {
    // Writes the default back so later reads of variableCheckboxMetadata find stored metadata.
    notebookCell?.let { it.variableCheckboxMetadata = it.variableCheckboxMetadataOrDefault }
  }

  override fun buildMainPanel(): JComponent {
    val nbCell = notebookCell
    checkBox = JBCheckBox().apply {
      // Falls back to checked when there is no cell or no stored metadata, the same default
      // checkVariableName uses.
      isSelected = nbCell?.variableCheckboxMetadata?.variableValue ?: true
      isOpaque = false
    }
    variableNameLabel = LabelWithPythonIdentifierErrorChecking(nbCell?.variableCheckboxMetadata?.variableName ?: "")
    return panel {
      row {
        cell(checkBox).gap(RightGap.SMALL)
        cell(variableNameLabel)
        label(JupyterCustomCellsBundle.message("jupyter.custom.cell.checkbox.variable.type")).applyToComponent {
          foreground = UIUtil.getLabelDisabledForeground()
        }
      }
    }.apply {
      isOpaque = false
      checkBox.addActionListener {
        // If the cell has no stored metadata, copy yields null and null is written back.
        val cell = intervalPointer?.let { notebook.getCell(it.ordinal) }
        if (cell != null) {
          val metadata = cell.variableCheckboxMetadata?.copy(variableValue = checkBox.isSelected)
          cell.variableCheckboxMetadata = metadata
        }
        // Shown after every toggle, even when no cell was found to update.
        infoLabel.isVisible = true
      }
      // Runs later on the event queue, after this panel is returned and both lateinit fields are
      // set.
      SwingUtilities.invokeLater {
        checkVariableName()
      }
    }
  }

  // Gives an unnamed cell a default name and asks for a new one, otherwise syncs the label and checkbox with the metadata
  private fun checkVariableName() {
    // Does nothing until the cell has an interval pointer.
    intervalPointer ?: return
    val notebookCell = notebookCell ?: return
    if (notebookCell.variableCheckboxMetadata?.variableName.isNullOrEmpty()) {
      // The default name is stored before the popup opens, so the cell is named even before the
      // user answers.
      val varName = JupyterCustomCellsBundle.message("jupyter.custom.cell.checkbox.variable.name.default")
      val cell = intervalPointer?.let { notebook.getCell(it.ordinal) }
      if (cell != null) {
        val metadata = cell.variableCheckboxMetadata
        cell.variableCheckboxMetadata = metadata?.copy(variableName = varName)
      }
      variableNameLabel.text = varName
      showDynamicTextFieldsPopup(
        listOf(Pair(JupyterCustomCellsBundle.message("jupyter.custom.cell.checkbox.variable.name.label"), varName)),
        { results ->
          val newName = results.getOrNull(0) as? String ?: ""
          // The cell is looked up again because the callback runs later. A missing or non-String
          // first result stores an empty name, which the next checkVariableName run treats as
          // unnamed again.
          val cell = intervalPointer?.let { notebook.getCell(it.ordinal) }
          if (cell != null) {
            val metadata = cell.variableCheckboxMetadata
            cell.variableCheckboxMetadata = metadata?.copy(variableName = newName)
          }
          variableNameLabel.text = newName
          // The label's text length changed, so layout and painting must be redone.
          revalidate()
          repaint()
        }
      )
    }
    else {
      val newVarName = notebookCell.variableCheckboxMetadata?.variableName ?: ""
      // The label and info label change only when the stored name differs, for example after a
      // rename through the settings popup.
      if (variableNameLabel.text != newVarName) {
        variableNameLabel.text = newVarName
        infoLabel.isVisible = true
      }
    }
    // The checkbox follows the stored value in both branches, defaulting to true when none is
    // stored.
    val checkboxValue = notebookCell.variableCheckboxMetadata?.variableValue ?: true
    if (checkBox.isSelected != checkboxValue) {
      checkBox.isSelected = checkboxValue
    }
  }

  override fun onCellChanged() {
    // Lets the base class handle the change first, then resyncs the label and checkbox.
    super.onCellChanged()
    checkVariableName()
  }
}
