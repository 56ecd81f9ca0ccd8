// Stand-in for the host's Data Wrangler plug-in API of package com.intellij.dataWrangler.jupyterPython, written from this project's calls.
package com.intellij.dataWrangler.jupyterPython

import com.intellij.DynamicBundle

object DataWranglerJupyterPyBundle {
  private val bundle = DynamicBundle(DataWranglerJupyterPyBundle::class.java, "messages.DataWranglerJupyterPyBundle")
  fun message(key: String, vararg params: Any): String = bundle.getMessage(key, *params)
}
