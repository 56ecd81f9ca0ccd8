/*
 * Data wrangler cells are enabled only when the registry flag is on and the IDE is DataSpell.
 */
package com.intellij.dataspell.jupyter.customCells.dataWrangler

import com.intellij.openapi.util.registry.Registry
import com.intellij.util.PlatformUtils

object JupyterDataWranglerCellSettings {
  fun isEnabled(): Boolean {
    return Registry.`is`("datawrangler.plugin.jupyter.cells") && PlatformUtils.isDataSpell()
  }
}
