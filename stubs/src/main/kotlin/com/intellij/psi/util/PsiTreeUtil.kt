// Stand-in for the host IDE's API of package com.intellij.psi.util, written from this project's calls.
package com.intellij.psi.util

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiTreeElement
import com.intellij.psi.tree.IElementType

object PsiTreeUtil {
  /** The nearest strict ancestor of [element] of class [aClass]. */
  @JvmStatic fun <T : PsiElement> getParentOfType(element: PsiElement?, aClass: Class<T>): T? =
    generateSequence(element?.parent) { it.parent }.filterIsInstance(aClass).firstOrNull()
}

val PsiElement.elementType: IElementType? get() = (this as? PsiTreeElement)?.elementType
val PsiElement.endOffset: Int get() = textRange.endOffset

/** A dotted name. */
class QualifiedName private constructor(val components: List<String>) {
  override fun toString() = components.joinToString(".")

  companion object {
    @JvmStatic fun fromDottedString(name: String) = QualifiedName(name.split("."))
  }
}
