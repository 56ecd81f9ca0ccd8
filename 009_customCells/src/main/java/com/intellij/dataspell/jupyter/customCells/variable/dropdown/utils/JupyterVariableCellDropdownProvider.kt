/*
 * Supports dropdown variable cells: it fills in default dropdown metadata, builds the cell's
 * toolbar panel, turns the stored name, options and selection into Python source, and opens the
 * popup that rewrites the settings. All state lives in the cell's dropdown metadata, so the
 * popup's apply callback and code generation read and write the same record. Code generation
 * produces nothing until a valid variable name is set.
 */
package com.intellij.dataspell.jupyter.customCells.variable.dropdown.utils

import com.intellij.dataspell.jupyter.customCells.ui.JupyterVariableCellToolbarSupport
import com.intellij.dataspell.jupyter.customCells.variable.codegen.JupyterVariableCellProvider
import com.intellij.dataspell.jupyter.customCells.variable.dropdown.metadata.variableDropdownMetadata
import com.intellij.dataspell.jupyter.customCells.variable.dropdown.metadata.getVariableDropdownMetadataOrDefault
import com.intellij.dataspell.jupyter.customCells.variable.settings.JupyterVariableCellSettingsProvider
import com.intellij.dataspell.jupyter.customCells.variable.ui.showDropdownConfigurationPopup
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.editor.impl.EditorImpl
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import java.awt.Component
import java.awt.Point
import javax.swing.JComponent

object JupyterVariableCellDropdownProvider :
  JupyterVariableCellProvider,
  JupyterVariableCellToolbarSupport,
  JupyterVariableCellSettingsProvider {

  override val cellType: JupyterCellType = JupyterCellType.DROPDOWN

  override fun initializeMetadata(cell: JupyterCell) {
    cell.variableDropdownMetadata = cell.getVariableDropdownMetadataOrDefault()
  }

  override fun createPanel(editor: EditorImpl, cell: EditorCell): JComponent =
    JupyterDropdownToolbarPanel(editor, cell)

  /**
   * Single-select emits an Enum class plus a typed assignment of one member; multi-select emits a
   * plain list of string literals, for example ["a", "b"].
   */
  override fun generateCode(cell: JupyterCell): String? {
    val metadata = cell.variableDropdownMetadata ?: return null
    // Blank names and names that fail PYTHON_IDENTIFIER return null, so a half-configured cell
    // yields no code.
    val varName = metadata.variableName?.takeIf { it.isNotBlank() && PYTHON_IDENTIFIER.matches(it) } ?: return null

    // Drops underscores and capitalizes each part, e.g. max_rows becomes MaxRows; empty parts from
    // doubled underscores simply vanish.
    val enumClassName = varName.split('_').joinToString("") { it.capitalizeFirst() }

    return if (metadata.multiSelect) {
      val values = metadata.variableValue.orEmpty()
        .joinToString(", ") { it.toPythonStringLiteral() }
      "$varName = [$values]"
    } else {
      // Each option becomes a tab-indented member named by its sanitized form and valued by its
      // original text, e.g. red car gives RED_CAR = "red car".
      val pythonOptions = metadata.options
        .joinToString("\n") { option -> "\t${option.sanitize()} = ${option.toPythonStringLiteral()}" }
      // Only the first stored value is used, run through the same sanitize step so it names a
      // member generated above.
      val selectedValue = metadata.variableValue?.firstOrNull().orEmpty().sanitize()

      buildString {
        appendLine("from enum import Enum")
        appendLine()
        appendLine("class $enumClassName(Enum):")
        appendLine(pythonOptions)
        appendLine()
        append("$varName: $enumClassName = $enumClassName.$selectedValue")
      }
    }
  }

  /**
   * Defaults are stored first so the popup has values to show and the copy in onApply has a record
   * to work on.
   */
  override fun showSettingsPopup(cell: JupyterCell, anchorComponent: Component?, anchorPoint: Point?) {
    cell.variableDropdownMetadata = cell.getVariableDropdownMetadataOrDefault()

    showDropdownConfigurationPopup(
      cell.variableDropdownMetadata?.variableName.orEmpty(),
      cell.variableDropdownMetadata?.options.orEmpty().joinToString(","),
      cell.variableDropdownMetadata?.multiSelect ?: false,
      onApply = { name, options, multiSelect ->
        val initialValue = if (multiSelect) listOf() else listOf(options.firstOrNull().orEmpty())
        cell.variableDropdownMetadata = cell.variableDropdownMetadata?.copy(name, initialValue, options, multiSelect)
      },
      onCancel = { },
      anchorComponent,
      anchorPoint
    )
  }

  private fun String.capitalizeFirst(): String {
    return replaceFirstChar { it.uppercase() }
  }

  /**
   * The first character must be a letter, letter-number or underscore; later characters may also
   * be digits, combining marks or connector punctuation.
   */
  private val PYTHON_IDENTIFIER = Regex("[\\p{L}\\p{Nl}_][\\p{L}\\p{Nl}\\p{Nd}\\p{Mn}\\p{Mc}\\p{Pc}]*")

  // Renders a value as a double-quoted Python string literal
  private fun String.toPythonStringLiteral(): String = buildString {
    append('"')
    for (c in this@toPythonStringLiteral) {
      // Control characters below space and DEL become two-digit hex escapes, e.g. code 1 becomes
      // \x01.
      when (c) {
        '\\' -> append("\\\\")
        '"' -> append("\\\"")
        '\n' -> append("\\n")
        '\r' -> append("\\r")
        '\t' -> append("\\t")
        else -> if (c < ' ' || c == '\u007f') append("\\x%02x".format(c.code)) else append(c)
      }
    }
    append('"')
  }

  // Turns an option into a valid Python identifier for an enum member
  private fun String.sanitize(): String {
    // Uppercases, replaces anything but letters, digits and underscore with underscore, and
    // prefixes an underscore before a leading digit, e.g. 2nd-place becomes _2ND_PLACE.
    return uppercase()
      .replace(Regex("[^\\p{L}\\p{Nd}_]"), "_")
      .let { if (it.firstOrNull()?.isDigit() == true) "_$it" else it }
  }
}
