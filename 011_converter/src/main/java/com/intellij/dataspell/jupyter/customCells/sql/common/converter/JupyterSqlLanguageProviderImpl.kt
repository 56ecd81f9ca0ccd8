/*
 * Supplies the SQL language for Jupyter SQL cells, but only while the SQL-cells setting is
 * enabled; the language is looked up once and cached.
 */
package com.intellij.dataspell.jupyter.customCells.sql.common.converter

import com.intellij.dataspell.jupyter.customCells.sql.common.JupyterSqlCellsSettings
import com.intellij.lang.Language
import org.jetbrains.plugins.notebooks.psi.jupyter.JupyterSqlLanguageProvider

class JupyterSqlLanguageProviderImpl : JupyterSqlLanguageProvider {
    // Prefers PostgreSQL, otherwise any registered dialect built on GenericSQL
    private val sqlLanguage: Language? by lazy {
        // A null result is cached too, so the lookup is not retried.
        Language.findLanguageByID("PostgreSQL") ?: Language.getRegisteredLanguages().firstOrNull {
            it.baseLanguage?.id == "GenericSQL"
        }
    }

    override val sqlLanguageOrNull: Language?
        get() {
            // Checked on each access, so toggling the setting takes effect without redoing the
            // lookup.
            if (!isEnabled()) {
                return null
            }

            return sqlLanguage
        }

    override fun isEnabled(): Boolean {
        return JupyterSqlCellsSettings.isEnabled()
    }
}
