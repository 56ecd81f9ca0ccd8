// Stand-in for the host IDE's API of package com.jetbrains.python.psi, written from this project's calls.
package com.jetbrains.python.psi

import com.intellij.psi.PsiElement
import com.jetbrains.python.psi.types.PyType
import com.jetbrains.python.psi.types.TypeEvalContext

interface PyTypedElement : PsiElement {
  fun getType(context: TypeEvalContext, key: TypeEvalContext.Key): PyType?
}

interface PyQualifiedNameOwner {
  val qualifiedName: String?
}
