package com.intellij.dataspell.jupyter.customCells.variable.text.utils

import com.intellij.openapi.util.registry.Registry

/**
 * Utility object for Jupyter text cell settings.
 */
object JupyterVariableCellTextSettings {
  
  /**
   * Checks if text cells are enabled based on the Registry setting.
   * 
   * @return true if text cells are enabled, false otherwise
   */
  fun isEnabled(): Boolean {
    // Read on every call, so toggling the registry key takes effect without a restart.
    return Registry.`is`("dataspell.variable.text.cell.enabled")
  }
}
