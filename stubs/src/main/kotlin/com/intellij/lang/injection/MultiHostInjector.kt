// Stand-in for the host IDE's API of package com.intellij.lang.injection, written from this project's calls.
package com.intellij.lang.injection

import com.intellij.lang.Language
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiLanguageInjectionHost

/** Injects languages into host elements. */
interface MultiHostInjector {
  fun getLanguagesToInject(registrar: MultiHostRegistrar, context: PsiElement)
  fun elementsToInjectIn(): List<Class<out PsiElement>>

  companion object {
    val EP_NAME = ExtensionPointName<MultiHostInjector>("com.intellij.multiHostInjector")
  }
}

/** Collects what injectors inject: a language and its places in hosts. */
class MultiHostRegistrar {
  class Injection(val language: Language, val host: PsiLanguageInjectionHost, val rangeInHost: TextRange)

  val injections = mutableListOf<Injection>()
  private var language: Language? = null

  fun startInjecting(language: Language): MultiHostRegistrar = apply { this.language = language }
  /**
   * Prefix and suffix are ignored here, whereas the platform puts them around the host text in the
   * injected file.
   */
  fun addPlace(prefix: String?, suffix: String?, host: PsiLanguageInjectionHost, rangeInsideHost: TextRange): MultiHostRegistrar =
    apply { injections.add(Injection(language ?: error("startInjecting first"), host, rangeInsideHost)) }
  fun doneInjecting() { language = null }
}

/** Maps injected files back to their hosts. */
class InjectedLanguageManager private constructor() {
  fun injectedToHost(injectedFile: PsiElement, range: TextRange): TextRange {
    val start = (injectedFile.containingFile as? InjectedFile)?.hostRange?.startOffset ?: 0
    return TextRange(range.startOffset + start, range.endOffset + start)
  }

  companion object {
    private val instance = InjectedLanguageManager()
    @JvmStatic fun getInstance(project: Project) = instance
  }
}

/** A file of injected text: where it lies in its host file. */
interface InjectedFile {
  val hostRange: TextRange
}
