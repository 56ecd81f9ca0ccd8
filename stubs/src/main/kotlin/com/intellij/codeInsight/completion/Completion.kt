// Stand-in for the host IDE's API of package com.intellij.codeInsight.completion, written from this project's calls.
package com.intellij.codeInsight.completion

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.openapi.extensions.ExtensionsArea
import com.intellij.patterns.ElementPattern
import com.intellij.psi.PsiElement
import com.intellij.util.ProcessingContext

enum class CompletionType { BASIC, SMART }

abstract class CompletionProvider<V : CompletionParameters> {
  abstract fun addCompletions(parameters: V, context: ProcessingContext, result: CompletionResultSet)
}

class PrefixMatcher(val prefix: String) {
  /**
   * This is only a case-sensitive startsWith, where the platform's usual matcher also accepts
   * case-insensitive and camel-hump matches.
   */
  fun prefixMatches(name: String) = name.startsWith(prefix)
}

class CompletionResult(val lookupElement: LookupElement, val prefixMatcher: PrefixMatcher)

/** Where a contributor puts its items; [runRemainingContributors] runs the contributors after it (once). */
class CompletionResultSet(val prefixMatcher: PrefixMatcher, private val sink: (CompletionResult) -> Unit,
                          private val remaining: List<CompletionContributor>) {
  var ranRemaining = false
    private set

  fun addElement(element: LookupElement) {
    if (prefixMatcher.prefixMatches(element.lookupString)) sink(CompletionResult(element, prefixMatcher))
  }

  fun passResult(result: CompletionResult) = sink(result)

  fun withPrefixMatcher(matcher: PrefixMatcher) = CompletionResultSet(matcher, sink, remaining)

  fun runRemainingContributors(parameters: CompletionParameters, consumer: (CompletionResult) -> Unit) {
    ranRemaining = true
    CompletionContributor.run(remaining, parameters, prefixMatcher, consumer)
  }
}

open class CompletionContributor {
  private val providers = mutableListOf<Pair<ElementPattern<out PsiElement>, CompletionProvider<CompletionParameters>>>()

  /**
   * The completion type is dropped, so each provider runs for BASIC and SMART alike.
   */
  fun extend(type: CompletionType?, place: ElementPattern<out PsiElement>, provider: CompletionProvider<CompletionParameters>) {
    providers.add(place to provider)
  }

  open fun fillCompletionVariants(parameters: CompletionParameters, result: CompletionResultSet) {
    for ((place, provider) in providers) if (place.accepts(parameters.position)) provider.addCompletions(parameters, ProcessingContext(), result)
  }

  companion object {
    /** The contributors plugin.xml registers for the language (by id) or for any language. */
    fun forLanguage(languageId: String): List<CompletionContributor> =
      ExtensionsArea.beans("com.intellij.completion.contributor").filter { it.attributes["language"].let { l -> l == languageId || l == "any" } }
        .map { it.instance as CompletionContributor }

    /** Runs [contributors] in order; one that runs the remaining ones ends the loop. */
    fun run(contributors: List<CompletionContributor>, parameters: CompletionParameters, matcher: PrefixMatcher, sink: (CompletionResult) -> Unit) {
      for ((i, contributor) in contributors.withIndex()) {
        val result = CompletionResultSet(matcher, sink, contributors.drop(i + 1))
        contributor.fillCompletionVariants(parameters, result)
        if (result.ranRemaining) return
      }
    }
  }
}
