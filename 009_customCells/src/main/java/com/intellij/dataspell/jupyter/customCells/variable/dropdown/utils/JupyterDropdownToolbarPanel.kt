/*
 * Builds the toolbar for a dropdown variable cell: the variable-name label sits above either a
 * single-select combo box or a multi-select combo box, depending on the cell's dropdown metadata.
 * Each selection change copies that metadata with the new value, writes it back to the notebook
 * cell and shows the info label. After each build, a deferred check opens the configuration popup
 * if the name or options are empty; otherwise it syncs the label with the stored name. Cell
 * changes and a finished popup both rebuild the whole panel through refreshPanel.
 */
package com.intellij.dataspell.jupyter.customCells.variable.dropdown.utils

import com.intellij.dataspell.jupyter.customCells.JupyterCustomCellsBundle
import com.intellij.dataspell.jupyter.customCells.ui.JupyterVariableCellToolbarPanelBase
import com.intellij.dataspell.jupyter.customCells.variable.dropdown.metadata.JupyterVariableCellDropdownMetadata
import com.intellij.dataspell.jupyter.customCells.variable.dropdown.metadata.getVariableDropdownMetadataOrDefault
import com.intellij.dataspell.jupyter.customCells.variable.dropdown.metadata.variableDropdownMetadata
import com.intellij.dataspell.jupyter.customCells.variable.ui.LabelWithPythonIdentifierErrorChecking
import com.intellij.dataspell.jupyter.customCells.variable.ui.showDropdownConfigurationPopup
import com.intellij.jupyter.core.jupyter.helper.getNotebookFile
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.MultiSelectComboBox
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.UIUtil
import org.jetbrains.annotations.Nls
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import java.awt.BorderLayout
import javax.swing.DefaultComboBoxModel
import javax.swing.JComponent
import javax.swing.SwingUtilities

class JupyterDropdownToolbarPanel(editor: EditorImpl, cell: EditorCell) :
  JupyterVariableCellToolbarPanelBase(editor, cell, JupyterCellType.DROPDOWN) {

  /**
   * Assigned on every buildMainPanel call; checkVariableName reads it only from a later
   * invokeLater, so it is set by then.
   */
  private lateinit var variableNameLabel: LabelWithPythonIdentifierErrorChecking

  override fun getMetadata(): JupyterVariableCellDropdownMetadata? =
    notebookCell?.getVariableDropdownMetadataOrDefault()

  /**
   * Writes the default metadata into the cell so later reads through variableDropdownMetadata
   * find a value.
   */
  override fun initializeMetadata() {
    notebookCell?.let { cell ->
      cell.variableDropdownMetadata = cell.getVariableDropdownMetadataOrDefault()
    }
  }

  /**
   * Reads through getMetadata, so a cell without stored metadata is judged by the default's name.
   */
  override fun isNewVariableCell(): Boolean {
    return getMetadata()?.variableName.isNullOrEmpty()
  }

  override fun buildMainPanel(): JComponent {
    // Reads the stored metadata, not the default; if it is null, the panel shows an empty name, no
    // options, no selection and single-select mode.
    val metadata = notebookCell?.variableDropdownMetadata
    val isMultiSelect = metadata?.multiSelect ?: false
    val value = metadata?.variableValue ?: emptyList()
    val varName = metadata?.variableName ?: ""
    val options = metadata?.options ?: emptyList()

    variableNameLabel = LabelWithPythonIdentifierErrorChecking(varName)

    // Single-select shows only the first stored value, so ["a", "b"] shows "a".
    return if (isMultiSelect) {
      createMultiSelectPanel(variableNameLabel, options, value, editor)
    } else {
      val singleValue = value.firstOrNull()
      createSingleSelectPanel(variableNameLabel, options, singleValue, editor)
    }.apply {
      isOpaque = false
      // Deferred so the check runs after the panel is returned and installed; it may open a popup
      // or rewrite the label.
      SwingUtilities.invokeLater { checkVariableName() }
    }
  }

  private fun checkVariableName() {
    // Without an interval pointer the cell is not placed in the notebook, so nothing is checked.
    intervalPointer ?: return
    val cell = notebookCell ?: return
    val metadata = cell.variableDropdownMetadata
    // A cell without a name or options is not configured yet
    if (metadata?.variableName.isNullOrEmpty() || metadata?.options.isNullOrEmpty()) {
      showConfigurationPopup(metadata?.multiSelect ?: false)
    } else {
      // The label is rewritten, and the info label shown, only when its text differs from the
      // stored name.
      if (variableNameLabel.text != (metadata?.variableName ?: "")) {
        variableNameLabel.text = metadata?.variableName ?: ""
        infoLabel.isVisible = true
      }
    }
  }

  override fun onCellChanged() {
    super.onCellChanged()
    // A rebuild happens only while the cell still has an interval pointer.
    intervalPointer ?: return
    refreshPanel()
  }

  private fun createSingleSelectPanel(
    variableNameLabel: LabelWithPythonIdentifierErrorChecking,
    options: List<String>,
    currentSelection: @Nls String?,
    editor: EditorImpl
  ): DialogPanel = panel {
    row {
      cell(variableNameLabel)
      label(JupyterCustomCellsBundle.message("jupyter.custom.cell.text.variable.type"))
        .applyToComponent {
          foreground = UIUtil.getLabelDisabledForeground()
        }
    }
    row {
      val model = DefaultComboBoxModel<@Nls String?>(options.toTypedArray())
      comboBox(model)
        .applyToComponent {
          isOpaque = false
          selectedItem = currentSelection
          addActionListener {
            // A null selection writes nothing.
            val selectedValue = selectedItem?.toString() ?: return@addActionListener
            // The target cell is found by the pointer's ordinal in the notebook file, then its
            // metadata is copied with a one-element value list.
            intervalPointer?.let { pointer ->
              getNotebookFile(editor).notebook.getCell(pointer.ordinal)
                ?.let { cell ->
                  val updated = cell.variableDropdownMetadata?.copy(
                    variableValue = listOf(selectedValue)
                  )
                  cell.variableDropdownMetadata = updated
                }
            }
            infoLabel.isVisible = true
          }
        }
    }
  }

  private fun createMultiSelectPanel(
    variableNameLabel: LabelWithPythonIdentifierErrorChecking,
    options: List<String>,
    selectedItems: List<String>,
    editor: EditorImpl
  ): JComponent = panel {
    row {
      cell(variableNameLabel)
      label(JupyterCustomCellsBundle.message("jupyter.custom.cell.text.variable.type"))
        .applyToComponent {
          foreground = UIUtil.getLabelDisabledForeground()
        }
    }
    row {
      val multiSelect = MultiSelectComboBox(options).apply {
        isOpaque = false
        setSelectedItems(selectedItems)
        addActionListener {
          // Copies the current selection, which replaces the whole stored value list.
          val newSelection = this.selectedItems.toList()
          intervalPointer?.let { pointer ->
            getNotebookFile(editor).notebook.getCell(pointer.ordinal)
              ?.let { cell ->
                val updated = cell.variableDropdownMetadata?.copy(
                  variableValue = newSelection
                )
                cell.variableDropdownMetadata = updated
              }
          }
          infoLabel.isVisible = true
        }
      }
      cell(multiSelect)
    }
  }

  private fun showConfigurationPopup(isMultiSelect: Boolean) {
    // The default options come from a comma-separated message, and items are not trimmed: "a, b"
    // gives "a" and " b".
    val defaultOptions = JupyterCustomCellsBundle.message("jupyter.custom.cell.dropdown.options.default").split(",")
    // Store the defaults first so the cell stays usable if the popup is cancelled
    updateCellMetadata(
      JupyterCustomCellsBundle.message("jupyter.custom.cell.dropdown.variable.name.default"),
      defaultOptions,
      isMultiSelect)
    // The popup receives the raw comma string. On done, the metadata is written and the rebuild is
    // deferred to a later event. On cancel, the defaults stored above remain.
    showDropdownConfigurationPopup(
      initialName = JupyterCustomCellsBundle.message("jupyter.custom.cell.dropdown.variable.name.default"),
      initialOptions = JupyterCustomCellsBundle.message("jupyter.custom.cell.dropdown.options.default"),
      initialIsMultiSelect = isMultiSelect,
      onDone = { name, options, multi ->
        updateCellMetadata(name, options, multi)
        SwingUtilities.invokeLater {
          refreshPanel()
        }
      },
      onCancel = { }
    )
  }

  private fun updateCellMetadata(newName: String, newOptions: List<String>, newMultiSelect: Boolean) {
    val cell = notebookCell
    if (cell != null) {
      // Multi-select starts with nothing selected. Single-select starts with the first option, or
      // an empty string when there are no options: ["x", "y"] gives ["x"].
      val newVariableValue = if (newMultiSelect) emptyList() else listOf(newOptions.firstOrNull() ?: "")
      // Copies the existing metadata, so if the cell has none, the result is null.
      val updated = cell.variableDropdownMetadata?.copy(
        variableName = newName,
        variableValue = newVariableValue,
        options = newOptions,
        multiSelect = newMultiSelect
      )
      cell.variableDropdownMetadata = updated
      infoLabel.isVisible = true
    }
  }

  private fun refreshPanel() {
    // Clears the old components before building a new panel; buildMainPanel replaces
    // variableNameLabel and schedules another name check.
    removeAll()
    val detailsPanel = buildMainPanel()
    val wrapperPanel = createWrapperPanel(detailsPanel)
    add(wrapperPanel, BorderLayout.CENTER)
    // Revalidating and repainting are needed because components were swapped after the panel was
    // already shown.
    revalidate()
    repaint()
  }
}
