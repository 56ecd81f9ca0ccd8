// Stand-in for the host's Data Wrangler plug-in API of package com.intellij.dataWrangler.jupyterPython.actions, written from this project's calls.
package com.intellij.dataWrangler.jupyterPython.actions

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.extensions.ExtensionPointName

/** Asked in turn before the host opens a Data Wrangler session; true means the request was handled. */
interface DataWranglerOpenActionExtension {
  suspend fun open(dataContext: DataContext): Boolean

  companion object {
    val EP_NAME = ExtensionPointName<DataWranglerOpenActionExtension>("com.intellij.dataWrangler.openActionExtension")
  }
}
