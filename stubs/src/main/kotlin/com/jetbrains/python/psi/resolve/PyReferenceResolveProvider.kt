// Stand-in for the host IDE's API of package com.jetbrains.python.psi.resolve, written from this project's calls.
package com.jetbrains.python.psi.resolve

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiElement
import com.jetbrains.python.psi.PyQualifiedExpression
import com.jetbrains.python.psi.types.TypeEvalContext

class RatedResolveResult(val rate: Int, val element: PsiElement) {
  companion object {
    const val RATE_NORMAL = 0
  }
}

/** Resolves names that Python's own scopes do not hold. */
interface PyReferenceResolveProvider {
  fun resolveName(element: PyQualifiedExpression, context: TypeEvalContext): List<RatedResolveResult>

  companion object {
    val EP_NAME = ExtensionPointName<PyReferenceResolveProvider>("Pythonid.pyReferenceResolveProvider")
  }
}
