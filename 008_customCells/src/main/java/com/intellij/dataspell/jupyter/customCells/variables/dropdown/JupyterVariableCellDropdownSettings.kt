package com.intellij.dataspell.jupyter.customCells.variables.dropdown

import com.intellij.openapi.util.registry.Registry

object JupyterVariableCellDropdownSettings {
  val isEnabled: Boolean
    get() = Registry.`is`("dataspell.variable.dropdown.cell.enabled")
}
