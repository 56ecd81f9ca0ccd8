// Stand-in for the host IDE's API of package com.intellij.lang, written from this project's calls.
package com.intellij.lang

import com.intellij.lang.refactoring.NamesValidator
import com.intellij.openapi.project.Project
import com.jetbrains.python.PythonLanguage

/** The identifier rules per language; the stand-in knows Python's (any other language accepts a letter-digit name). */
class LanguageNamesValidation private constructor() {
  fun forLanguage(language: Language): NamesValidator = if (language == PythonLanguage.getInstance()) PYTHON else GENERIC

  private object PYTHON : NamesValidator {
    private val keywords = ("False None True and as assert async await break class continue def del elif else except finally for " +
                            "from global if import in is lambda nonlocal not or pass raise return try while with yield").split(" ").toSet()
    override fun isKeyword(name: String, project: Project?) = name in keywords
    override fun isIdentifier(name: String, project: Project?) = GENERIC.isIdentifier(name, project) && !isKeyword(name, project)
  }

  private object GENERIC : NamesValidator {
    private val identifier = Regex("[\\p{L}_][\\p{L}\\p{N}_]*")
    override fun isKeyword(name: String, project: Project?) = false
    override fun isIdentifier(name: String, project: Project?) = identifier.matches(name)
  }

  companion object {
    @JvmField val INSTANCE = LanguageNamesValidation()
  }
}
