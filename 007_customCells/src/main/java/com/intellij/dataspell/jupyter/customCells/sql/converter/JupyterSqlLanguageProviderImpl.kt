/*
 * Supplies the SQL language for notebook cells: the generic default dialect when the registry flag
 * is on, otherwise null.
 */
package com.intellij.dataspell.jupyter.customCells.sql.converter

import com.intellij.dataspell.jupyter.customCells.sql.JupyterSqlPluginSettings
import com.intellij.lang.Language
import org.jetbrains.plugins.notebooks.psi.jupyter.JupyterSqlLanguageProvider

class JupyterSqlLanguageProviderImpl : JupyterSqlLanguageProvider {
  override fun getSqlLanguageOrNull(): Language? {
    if (!isEnabled) return null

    return JupyterSqlPluginSettings.defaultLanguage
  }

  override val isEnabled: Boolean
    get() = JupyterSqlPluginSettings.isEnabled
}
