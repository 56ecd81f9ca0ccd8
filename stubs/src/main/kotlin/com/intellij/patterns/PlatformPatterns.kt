// Stand-in for the host IDE's API of package com.intellij.patterns, written from this project's calls.
package com.intellij.patterns

import com.intellij.psi.PsiElement

fun interface ElementPattern<T> {
  fun accepts(o: Any?): Boolean
}

object PlatformPatterns {
  /** Any element. */
  @JvmStatic fun psiElement(): ElementPattern<PsiElement> = ElementPattern { it is PsiElement }
}
