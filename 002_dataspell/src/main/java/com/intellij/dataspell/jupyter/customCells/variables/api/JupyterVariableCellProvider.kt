/*
 * Maps a Jupyter cell type to the provider that turns a variable cell into code, and defines how a
 * provider keeps typed metadata inside the cell. A Typed provider converts its metadata object
 * with the shared Jackson mapper into a JSON tree stored under metadataKey. It reads the metadata
 * back by converting that tree into the runtime class of defaultMetadata. The cell-level
 * generateCode passes the cell to the typed generator only when metadata can be read. forCellType
 * is the lookup point: it maps four cell types to their providers and returns null for any other
 * type.
 */
package com.intellij.dataspell.jupyter.customCells.variables.api

import com.fasterxml.jackson.databind.JsonNode
import com.intellij.dataspell.jupyter.customCells.variables.checkbox.JUPYTER_CELL_TYPE_CHECKBOX
import com.intellij.dataspell.jupyter.customCells.variables.checkbox.JupyterVariableCellCheckboxProvider
import com.intellij.dataspell.jupyter.customCells.variables.dropdown.JUPYTER_CELL_TYPE_DROPDOWN
import com.intellij.dataspell.jupyter.customCells.variables.dropdown.JupyterVariableCellDropdownProvider
import com.intellij.dataspell.jupyter.customCells.variables.number.JUPYTER_CELL_TYPE_NUMBER_FIELD
import com.intellij.dataspell.jupyter.customCells.variables.number.JupyterVariableCellNumberProvider
import com.intellij.dataspell.jupyter.customCells.variables.text.JUPYTER_CELL_TYPE_TEXT_FIELD
import com.intellij.dataspell.jupyter.customCells.variables.text.JupyterVariableCellTextProvider
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

interface JupyterVariableCellProvider {
    val cellType: JupyterCellType
    val metadataKey: String

    /**
     * Unless a provider overrides it, the header text is the metadata key itself.
     */
    val cellHeader: String
        get() = metadataKey

    val toolbarSupport: JupyterVariableCellToolbarSupport
    val settingsProvider: JupyterVariableCellSettingsProvider

    /**
     * Generate code that assigns variable with the name `variableName` to the value `variableValue`.
     */
    fun generateCode(cell: JupyterCell): String?

    interface Typed<T : Any> : JupyterVariableCellProvider, JupyterVariableCellSettingsProvider {
        val defaultMetadata: T

        fun generateCode(metadata: T): String?

        override fun generateCode(cell: JupyterCell): String? {
            // A cell with no metadata under metadataKey yields null without calling the typed
            // generator.
            return getMetadata(cell)?.let { generateCode(it) }
        }

        fun setMetadata(cell: JupyterCell, metadata: T) {
            // The metadata is stored as a Jackson JSON tree rather than as the Kotlin object, so
            // getMetadata must convert it back.
            val node: JsonNode = jackson.valueToTree(metadata)
            cell.setMetadata(metadataKey, node)
        }

        fun getMetadata(cell: JupyterCell): T? {
            // The target class comes from defaultMetadata's runtime class, because T is erased at
            // runtime. A missing entry gives null, and a stored value that is not a JsonNode makes
            // the cast throw.
            return (cell.getMetadata(metadataKey) as JsonNode?)?.let { jackson.treeToValue(it, defaultMetadata.javaClass) }
        }

        fun getMetadataOrDefault(cell: JupyterCell): T {
            return getMetadata(cell) ?: defaultMetadata
        }
    }

    companion object {
        fun forCellType(cellType: JupyterCellType): JupyterVariableCellProvider? {
            return when (cellType) {
                JUPYTER_CELL_TYPE_CHECKBOX -> JupyterVariableCellCheckboxProvider
                JUPYTER_CELL_TYPE_TEXT_FIELD -> JupyterVariableCellTextProvider
                JUPYTER_CELL_TYPE_NUMBER_FIELD -> JupyterVariableCellNumberProvider
                JUPYTER_CELL_TYPE_DROPDOWN -> JupyterVariableCellDropdownProvider
                else -> null
            }
        }
    }
}
