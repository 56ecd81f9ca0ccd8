/*
 * Reports whether dropdown variable cells are enabled, read from an IDE registry flag.
 */
package com.intellij.dataspell.jupyter.customCells.variables.dropdown

import com.intellij.openapi.util.registry.Registry

object JupyterVariableCellDropdownSettings {
  fun isEnabled(): Boolean =
    Registry.`is`("dataspell.variable.dropdown.cell.enabled")
}
