/*
 * Reports whether checkbox cells are enabled, reading a registry flag on each call.
 */
package com.intellij.dataspell.jupyter.customCells.variables.checkbox

import com.intellij.openapi.util.registry.Registry

internal object JupyterVariableCellCheckboxSettings {
  fun isEnabled(): Boolean =
    Registry.`is`("dataspell.variable.checkbox.cell.enabled")
}
