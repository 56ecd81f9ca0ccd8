/*
 * Defines the dropdown kind of variable cell. It supplies the cell type, the metadata key and the
 * default metadata, builds the editor panel, opens a configuration popup, and turns the stored
 * metadata into Python source. The object also serves as its own toolbar support and settings
 * provider. Popup edits are written back into the cell's metadata, which generateCode later reads:
 * multi-select gives a list assignment, and single-select gives an Enum class with the chosen
 * member assigned to the variable.
 */
package com.intellij.dataspell.jupyter.customCells.variables.dropdown

import com.intellij.dataspell.jupyter.customCells.variables.VariablesJupyterCellsBundle
import com.intellij.dataspell.jupyter.customCells.variables.api.JupyterVariableCellProvider
import com.intellij.dataspell.jupyter.customCells.variables.api.JupyterVariableCellSettingsProvider
import com.intellij.dataspell.jupyter.customCells.variables.api.JupyterVariableCellToolbarSupport
import com.intellij.dataspell.jupyter.customCells.variables.ui.JupyterVariableCellPanel
import com.intellij.dataspell.jupyter.customCells.variables.ui.showDropdownConfigurationPopup
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.openapi.editor.impl.EditorImpl
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import java.awt.Component
import java.awt.Point
import javax.swing.JComponent

object JupyterVariableCellDropdownProvider : JupyterVariableCellProvider.Typed<JupyterVariableCellDropdownMetadata>,
                                             JupyterVariableCellToolbarSupport,
                                             JupyterVariableCellSettingsProvider {
    override val toolbarSupport: JupyterVariableCellToolbarSupport
        get() = this

    override val settingsProvider: JupyterVariableCellSettingsProvider
        get() = this

    override val cellType: JupyterCellType = JUPYTER_CELL_TYPE_DROPDOWN

    override val metadataKey: String = "dropdown"

    override val defaultMetadata: JupyterVariableCellDropdownMetadata = JupyterVariableCellDropdownMetadata()

    override fun generateCode(metadata: JupyterVariableCellDropdownMetadata): String? {
        // A null or blank name yields null, so no code is produced until a name is set.
        val variableName = metadata.variableName.takeIf { !it.isNullOrBlank() } ?: return null
        // Snake case becomes the class name; for example, "my_choice" gives "MyChoice".
        val enumClassName = variableName.split("_").joinToString("") { it.capitalizeFirst() }

        return if (metadata.multiSelect) {
            // Each selected value is wrapped in double quotes; for example, a and b give x = ["a",
            // "b"].
            val value = metadata.variableValue.joinToString(", ") { "\"$it\"" }
            "$variableName = [$value]"
        }
        else {
            // Each option becomes an enum member whose name is sanitized and whose value is the
            // raw option text; for example, "1st choice" gives _1ST_CHOICE = "1st choice".
            val enumOptions = metadata.options.joinToString("\n") { "\t${it.sanitize()} = \"$it\"" }
            // Single-select uses only the first stored value, sanitized the same way so that it
            // matches a member name.
            val enumDropdownValue = metadata.variableValue.firstOrNull()?.sanitize() ?: ""

            """
        |from enum import Enum
        |
        |class ${enumClassName}(Enum):
        |$enumOptions
        |
        |$variableName: ${enumClassName} = ${enumClassName}.${enumDropdownValue}
        """.trimMargin()
        }
    }

    override fun createPanel(editor: EditorImpl, cell: EditorCell): JComponent {
        return JupyterVariableCellPanel(editor, cell, this, JupyterVariableCellDropdownComponent())
    }

    override fun showSettingsPopup(cell: JupyterCell, anchorComponent: Component?, anchorPoint: Point?) {
        val metadata = cell.getMetadata()
        // When the cell has no metadata, the popup starts with a localized default name, empty
        // options and single-select.
        val initValue = metadata?.variableName ?: VariablesJupyterCellsBundle.message("jupyter.custom.cell.dropdown.variable.name.default")
        val initOptions = metadata?.options?.joinToString(",") ?: ""
        val initMultiSelect = metadata?.multiSelect ?: false

        showDropdownConfigurationPopup(initValue,
                                       initOptions,
                                       initMultiSelect,
                                       { newName, newOptions, newMultiSelect ->
                                           val newValue = if (newMultiSelect) emptyList() else listOf(newOptions.firstOrNull() ?: "")
                                           // Metadata is read again when the popup applies, and
                                           // the edit is dropped if the cell has none.
                                           val updatedMetadata = cell.getMetadata()?.copy(newName, newValue, newOptions, newMultiSelect) ?: return@showDropdownConfigurationPopup
                                           cell.setMetadata(updatedMetadata)
                                       },
                                       { },
                                       anchorComponent,
                                       anchorPoint
        )
    }

    private fun String.capitalizeFirst(): String =
        if (isNotEmpty()) this[0].uppercase() + substring(1) else this

    // Turns an option into a valid Python enum member name
    private fun String.sanitize(): String =
        uppercase().replace("[^\\p{L}\\p{Nd}_]".toRegex(), "_").let {
            // A leading digit gets an underscore prefix, because a Python name cannot start with a
            // digit.
            if (it.firstOrNull()?.isDigit() == true) "_$it" else it
        }
}
