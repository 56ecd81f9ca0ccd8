// Stand-in for the host IDE's API of package com.intellij.platform.backend.documentation, written from this project's calls.
package com.intellij.platform.backend.documentation

import com.intellij.model.Pointer
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.platform.backend.presentation.TargetPresentation
import com.intellij.psi.PsiElement

/** The HTML of a documentation popup. */
class DocumentationResult private constructor(val html: String) {
  companion object {
    @JvmStatic fun documentation(html: String) = DocumentationResult(html)
  }
}

interface DocumentationTarget {
  fun createPointer(): Pointer<out DocumentationTarget>
  fun computePresentation(): TargetPresentation
  fun computeDocumentation(): DocumentationResult?
}

/** Quick documentation of an element: the first registered provider that gives a target. */
interface PsiDocumentationTargetProvider {
  fun documentationTarget(element: PsiElement, originalElement: PsiElement?): DocumentationTarget?

  companion object {
    val EP_NAME = ExtensionPointName<PsiDocumentationTargetProvider>("com.intellij.platform.backend.documentation.psiTargetProvider")
  }
}
