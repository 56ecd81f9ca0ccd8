/*
 * Maps each cell type to its variable cell provider. The map is built on first use from four fixed
 * providers, and lookups for unregistered types return null.
 */
package com.intellij.dataspell.jupyter.customCells.variable.codegen

import com.intellij.dataspell.jupyter.customCells.variable.checkbox.utils.JupyterVariableCellCheckboxProvider
import com.intellij.dataspell.jupyter.customCells.variable.dropdown.utils.JupyterVariableCellDropdownProvider
import com.intellij.dataspell.jupyter.customCells.variable.number.utils.JupyterVariableCellNumberProvider
import com.intellij.dataspell.jupyter.customCells.variable.settings.JupyterVariableCellSettingsProvider
import com.intellij.dataspell.jupyter.customCells.variable.text.utils.JupyterVariableCellTextProvider
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

internal object JupyterVariableCellProviderRegistry {
  /**
   * associateBy keeps the last entry for a duplicate key, so if two providers report the same
   * type, only the later one stays reachable.
   */
  private val providers: Map<JupyterCellType, JupyterVariableCellProvider> by lazy {
    listOf(
      JupyterVariableCellCheckboxProvider,
      JupyterVariableCellTextProvider,
      JupyterVariableCellDropdownProvider,
      JupyterVariableCellNumberProvider
    ).associateBy { it.getCellType() }
  }

  fun getProvider(type: JupyterCellType): JupyterVariableCellProvider? {
    return providers[type]
  }

  /**
   * Returns null when no provider is registered, and also when the registered provider does not
   * implement the settings interface.
   */
  fun getSettingsProvider(type: JupyterCellType): JupyterVariableCellSettingsProvider? {
    return providers[type] as? JupyterVariableCellSettingsProvider
  }
}
