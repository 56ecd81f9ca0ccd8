/*
 * Reports whether checkbox variable cells are enabled, reading the IntelliJ Registry on each
 * access.
 */
package com.intellij.dataspell.jupyter.customCells.variable.checkbox.utils

import com.intellij.openapi.util.registry.Registry

object JupyterVariableCellCheckboxSettings {
  val isEnabled: Boolean
    get() = Registry.`is`("dataspell.variable.checkbox.cell.enabled")
}
