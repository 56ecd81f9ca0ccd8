/*
 * Reports whether dropdown variable cells are switched on through a registry flag.
 */
package com.intellij.dataspell.jupyter.customCells.variable.dropdown.utils

import com.intellij.openapi.util.registry.Registry

object JupyterVariableCellDropdownSettings {
  fun isEnabled(): Boolean = Registry.`is`("dataspell.variable.dropdown.cell.enabled")
}
