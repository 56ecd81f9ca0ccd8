// Stand-in for the host IDE's API of package com.intellij.psi.impl.light, written from this project's calls.
package com.intellij.psi.impl.light

import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager

/** An element that stands in no file's tree; subclasses say where it is. */
abstract class LightElement(val manager: PsiManager, val language: Language) : PsiElement {
  override fun getProject(): Project = manager.project
  abstract override fun toString(): String
}
