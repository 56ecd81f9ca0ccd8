// Stand-in for the host IDE's API of package com.intellij.jupyter.core.jupyter.data.input, written from this project's calls.
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.lang.Language
import com.intellij.lang.LanguageNamesValidation
import com.intellij.openapi.project.Project

object JupyterDataInputUtil {
  /** A notebook language's names follow the rules of the language it is a dialect of. */
  fun isValidIdentifier(value: String, project: Project?, language: Language): Boolean =
    LanguageNamesValidation.INSTANCE.forLanguage(language.baseLanguage ?: language).isIdentifier(value, project)
}
