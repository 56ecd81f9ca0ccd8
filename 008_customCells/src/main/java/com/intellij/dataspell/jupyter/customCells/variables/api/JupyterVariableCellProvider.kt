/*
 * Registers one provider per variable custom cell type and answers the lookups that the settings,
 * toolbar and code generation entry points go through. A provider supplies the settings popup, the
 * toolbar panel and the generated code for its cell. Typed providers keep a metadata object under
 * their metadataKey in the cell metadata, converting it to and from JSON through Jackson, and
 * produce code only when that entry exists.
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

  val toolbarSupport: JupyterVariableCellToolbarSupport
  val settingsProvider: JupyterVariableCellSettingsProvider

  val cellType: JupyterCellType
  val metadataKey: String
  /**
   * Defaults to metadataKey unless a provider overrides it.
   */
  val cellHeader: String
    get() = metadataKey

  fun generateCode(cell: JupyterCell): String?

  interface Typed<T : Any> : JupyterVariableCellProvider, JupyterVariableCellSettingsProvider {

    val defaultMetadata: T

    fun generateCode(metadata: T): String?

    override fun generateCode(cell: JupyterCell): String? {
      // A cell without this provider's metadata entry yields null, so the typed generator is never
      // called with missing metadata.
      val metadata = getMetadata(cell) ?: return null
      return generateCode(metadata)
    }

    fun setMetadata(cell: JupyterCell, metadata: T) {
      val tree = jackson.valueToTree<JsonNode>(metadata)
      cell.setMetadata(metadataKey, tree)
    }

    fun getMetadata(cell: JupyterCell): T? {
      val tree = cell.getMetadata(metadataKey) ?: return null
      // The runtime class of defaultMetadata is the decode target because T is erased; Jackson
      // throws if the tree does not fit that class.
      return jackson.treeToValue(tree, defaultMetadata::class.java)
    }

    fun getMetadataOrDefault(cell: JupyterCell): T {
      // Falls back to defaultMetadata only when the entry is absent, not when decoding fails.
      return getMetadata(cell) ?: defaultMetadata
    }
  }

  companion object {

    private val PROVIDERS_BY_TYPE: Map<JupyterCellType, JupyterVariableCellProvider> = mapOf(
      JUPYTER_CELL_TYPE_CHECKBOX to JupyterVariableCellCheckboxProvider,
      JUPYTER_CELL_TYPE_TEXT_FIELD to JupyterVariableCellTextProvider,
      JUPYTER_CELL_TYPE_NUMBER_FIELD to JupyterVariableCellNumberProvider,
      JUPYTER_CELL_TYPE_DROPDOWN to JupyterVariableCellDropdownProvider,
    )

    /**
     * Gives null for any type outside the four mapped constants.
     */
    fun forCellType(cellType: JupyterCellType): JupyterVariableCellProvider? = PROVIDERS_BY_TYPE[cellType]
  }
}
