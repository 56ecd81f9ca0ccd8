// Stand-in for the host IDE's API of package com.intellij.codeInspection, written from this project's calls.
package com.intellij.codeInspection

import com.intellij.psi.PsiElement

interface InspectionSuppressor {
  fun isSuppressedFor(element: PsiElement, toolId: String): Boolean
  fun getSuppressActions(element: PsiElement?, toolId: String): Array<SuppressQuickFix>
}

interface SuppressQuickFix {
  companion object {
    @JvmField val EMPTY_ARRAY: Array<SuppressQuickFix> = emptyArray()
  }
}
