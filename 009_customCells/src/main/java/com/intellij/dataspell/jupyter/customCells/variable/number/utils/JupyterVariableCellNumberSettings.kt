/*
 * Reports whether number variable cells are turned on, read from a registry flag.
 */
package com.intellij.dataspell.jupyter.customCells.variable.number.utils

import com.intellij.openapi.util.registry.Registry

object JupyterVariableCellNumberSettings {
  fun isEnabled(): Boolean = Registry.`is`("dataspell.variable.number.cell.enabled")
}
