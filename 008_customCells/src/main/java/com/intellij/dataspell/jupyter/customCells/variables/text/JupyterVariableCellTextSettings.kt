/*
 * Reports whether text variable cells are switched on, using a registry flag.
 */
package com.intellij.dataspell.jupyter.customCells.variables.text

import com.intellij.openapi.util.registry.Registry

object JupyterVariableCellTextSettings {
  fun isEnabled() = Registry.`is`("dataspell.variable.text.cell.enabled")
}
