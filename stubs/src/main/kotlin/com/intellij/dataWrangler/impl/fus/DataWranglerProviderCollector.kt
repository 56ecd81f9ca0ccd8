// Stand-in for the host's Data Wrangler plug-in API of package com.intellij.dataWrangler.impl.fus, written from this project's calls.
package com.intellij.dataWrangler.impl.fus

import com.intellij.dataWrangler.jupyterPython.operations.JupyterPyCommandBase

/** Usage statistics: the stand-in records nothing. */
object DataWranglerProviderCollector {
  fun logDWCodeExport(commands: List<JupyterPyCommandBase>) {}
}
