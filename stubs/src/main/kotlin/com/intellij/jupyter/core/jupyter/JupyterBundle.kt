// Stand-in for the host IDE's API of package com.intellij.jupyter.core.jupyter, written from this project's calls.
package com.intellij.jupyter.core.jupyter

import com.intellij.DynamicBundle

/** The notebook plug-in's texts (messages/JupyterBundle.properties of the stand-in). */
object JupyterBundle : DynamicBundle(JupyterBundle::class.java, "messages.JupyterBundle") {
  @JvmStatic fun message(key: String, vararg params: Any?): String = getMessage(key, *params)
}
