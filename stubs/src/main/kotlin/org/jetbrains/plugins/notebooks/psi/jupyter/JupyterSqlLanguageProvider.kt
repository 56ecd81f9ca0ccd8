// Stand-in for the host IDE's API of package org.jetbrains.plugins.notebooks.psi.jupyter, written from this project's calls.
package org.jetbrains.plugins.notebooks.psi.jupyter

import com.intellij.lang.Language
import com.intellij.openapi.extensions.ExtensionPointName

/** Gives notebooks the language of SQL cells. */
interface JupyterSqlLanguageProvider {
  fun getSqlLanguageOrNull(): Language?
  val isEnabled: Boolean

  companion object {
    val EP_NAME = ExtensionPointName<JupyterSqlLanguageProvider>("com.intellij.jupyter.sqlLanguageProvider")
  }
}

/** The SQL language of the first enabled provider, or null. */
fun getSqlLanguageOrNull(): Language? =
  JupyterSqlLanguageProvider.EP_NAME.getExtensionList().firstOrNull { it.isEnabled }?.getSqlLanguageOrNull()
