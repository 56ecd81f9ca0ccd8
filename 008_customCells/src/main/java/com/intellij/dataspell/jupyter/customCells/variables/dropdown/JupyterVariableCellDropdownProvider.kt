/*
 * Defines the dropdown variable cell: one object supplies its cell type, metadata key and
 * defaults, turns the stored metadata into Python code, builds the editor panel and runs the
 * settings popup. Metadata is read through getMetadata, becomes code in generateCode, and is
 * written back through setMetadata when the popup returns. Single-select cells generate an Enum
 * class with one member per option, then a typed assignment of the selected member. Multi-select
 * cells generate a plain list of the chosen strings.
 */
package com.intellij.dataspell.jupyter.customCells.variables.dropdown

import com.intellij.dataspell.jupyter.customCells.variables.VariablesJupyterCellsBundle
import com.intellij.dataspell.jupyter.customCells.variables.api.JupyterVariableCellProvider
import com.intellij.dataspell.jupyter.customCells.variables.api.PYTHON_IDENTIFIER
import com.intellij.dataspell.jupyter.customCells.variables.api.JupyterVariableCellSettingsProvider
import com.intellij.dataspell.jupyter.customCells.variables.api.JupyterVariableCellToolbarSupport
import com.intellij.dataspell.jupyter.customCells.variables.api.toPythonStringLiteral
import com.intellij.dataspell.jupyter.customCells.variables.ui.JupyterVariableCellPanel
import com.intellij.dataspell.jupyter.customCells.variables.ui.showDropdownConfigurationPopup
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.editor.impl.EditorImpl
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import java.awt.Component
import java.awt.Point
import javax.swing.JComponent

internal val JUPYTER_CELL_TYPE_DROPDOWN: JupyterCellType = JupyterCellType("DROPDOWN")

object JupyterVariableCellDropdownProvider :
  JupyterVariableCellProvider.Typed<JupyterVariableCellDropdownMetadata>,
  JupyterVariableCellToolbarSupport,
  JupyterVariableCellSettingsProvider {

  // The object implements both interfaces itself, so it returns itself for either role.
  override val toolbarSupport: JupyterVariableCellToolbarSupport = this
  override val settingsProvider: JupyterVariableCellSettingsProvider = this

  override val cellType: JupyterCellType = JUPYTER_CELL_TYPE_DROPDOWN
  override val metadataKey: String = "dropdown"
  override val defaultMetadata: JupyterVariableCellDropdownMetadata = JupyterVariableCellDropdownMetadata()

  override fun generateCode(metadata: JupyterVariableCellDropdownMetadata): String? {
    // Returns null, so no code is generated, when the name is not a Python identifier.
    val variableName = metadata.variableName.takeIf { PYTHON_IDENTIFIER.matches(it) } ?: return null
    // Builds the class name from the snake_case variable name, e.g. my_choice gives MyChoice;
    // empty parts from repeated underscores add nothing to the join.
    val enumClassName = variableName.split('_').joinToString("") { part ->
      if (part.isNotEmpty()) part.replaceFirstChar { it.uppercase() } else part
    }

    // Multi-select needs no enum: the chosen values become a Python list of string literals.
    if (metadata.multiSelect) {
      val values = metadata.variableValue.joinToString(", ") { it.toPythonStringLiteral() }
      return "$variableName = [$values]"
    }

    // Each member line carries the template's indentation so that trimIndent strips it evenly
    val enumMembers = metadata.options.joinToString("\n        ") { option ->
      "\t${sanitizeName(option)} = ${option.toPythonStringLiteral()}"
    }
    // Only the first stored value counts in single-select mode, and an empty value list falls back
    // to an empty string.
    val selectedValue = metadata.variableValue.firstOrNull().orEmpty()
    val selectedMember = sanitizeName(selectedValue)

    return """
        from enum import Enum
        
        class $enumClassName(Enum):
        $enumMembers
        
        $variableName: $enumClassName = $enumClassName.$selectedMember
        """.trimIndent()
  }

  // Turns an option into a valid Python enum member name
  private fun sanitizeName(option: String): String {
    // Uppercases the option and replaces every character other than a letter, decimal digit or
    // underscore, e.g. "3 apples" becomes 3_APPLES.
    val normalized = option.uppercase().replace(Regex("[^\\p{L}\\p{Nd}_]"), "_")
    // Python names cannot start with a digit, so 3_APPLES becomes _3_APPLES.
    return if (normalized.firstOrNull()?.isDigit() == true) {
      "_$normalized"
    }
    else {
      normalized
    }
  }

  override fun createPanel(editor: EditorImpl, cell: EditorCell): JComponent {
    return JupyterVariableCellPanel(editor, cell, this, JupyterVariableCellDropdownComponent())
  }

  override fun showSettingsPopup(cell: JupyterCell, anchorComponent: Component?, anchorPoint: Point?) {
    val metadata = getMetadata(cell)
    val initialName = metadata?.variableName ?: VariablesJupyterCellsBundle.message("jupyter.custom.cell.dropdown.variable.name.default")
    // Options are edited as one comma-joined string; without metadata the popup starts with the
    // default name, no options and single-select.
    val initialOptions = metadata?.options?.joinToString(",") ?: ""
    val initialMultiSelection = metadata?.multiSelect ?: false

    showDropdownConfigurationPopup(initialName, initialOptions, initialMultiSelection, { name, options, multiSelection ->
      val variableValue = if (multiSelection) {
        // After the popup, a multi-select cell starts with nothing chosen, while a single-select
        // cell selects the first option, or an empty string if there are none.
        emptyList()
      }
      else {
        listOf(options.firstOrNull().orEmpty())
      }

      // Metadata is read again when the popup returns, and nothing is written if the cell has none
      // at that point.
      getMetadata(cell)?.let { currentMetadata ->
        setMetadata(cell, currentMetadata.copy(name, variableValue, options, multiSelection))
      }
    }, {}, anchorComponent, anchorPoint)
  }
}
