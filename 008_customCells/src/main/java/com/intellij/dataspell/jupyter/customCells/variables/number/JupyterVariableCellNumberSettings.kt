/*
 * Tells whether number cells are enabled by reading a registry flag on each call.
 */
package com.intellij.dataspell.jupyter.customCells.variables.number

import com.intellij.openapi.util.registry.Registry

internal object JupyterVariableCellNumberSettings {

  fun isEnabled(): Boolean =
    Registry.`is`("dataspell.variable.number.cell.enabled")

}
