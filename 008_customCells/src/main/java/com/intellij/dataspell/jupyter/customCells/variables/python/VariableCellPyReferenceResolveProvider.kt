package com.intellij.dataspell.jupyter.customCells.variables.python

import com.intellij.psi.PsiDocumentManager
import com.jetbrains.python.psi.PyQualifiedExpression
import com.jetbrains.python.psi.PyReferenceExpression
import com.jetbrains.python.psi.resolve.PyReferenceResolveProvider
import com.jetbrains.python.psi.resolve.RatedResolveResult
import com.jetbrains.python.psi.types.TypeEvalContext

/** Resolves variable references against names declared in "variable" cells above the reference. */
class VariableCellPyReferenceResolveProvider : PyReferenceResolveProvider {
  override fun resolveName(element: PyQualifiedExpression, context: TypeEvalContext): List<RatedResolveResult> {
    // Any other kind of qualified expression is left unresolved here.
    if (element !is PyReferenceExpression) return listOf()
    val pyFile = element.containingFile ?: return listOf()
    val document = pyFile.project.let { PsiDocumentManager.getInstance(it).getDocument(pyFile) } ?: return listOf()

    val iter = pyFile.cellsAboveTextOffsetIterator(document, element.textOffset)
    for ((cell, cellTypeProvider) in iter) {
      val (varName, varType) = cellTypeProvider.declaredVariable(pyFile, cell)
      // The first matching cell in iterator order wins, and later cells are not searched.
      if (varName != null && varName == element.name) {
        // A new light element is created on each resolve call, so matching across calls depends on
        // isEquivalentTo.
        val light = VariableCellLightElement(document, element.containingFile, cell, varName, varType)
        return listOf(RatedResolveResult(RatedResolveResult.RATE_NORMAL, light))
      }
    }
    return listOf()
  }
}
