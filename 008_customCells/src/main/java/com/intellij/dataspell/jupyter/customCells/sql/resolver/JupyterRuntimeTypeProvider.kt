/*
 * Gives bare Python names in notebook files backed by a running environment a type, but only when
 * static resolution finds nothing. It looks the name up among the environment's global Python
 * variables and resolves that value's runtime type to a class. getReferenceExpressionType checks
 * that the origin file is backed, then resolveCreatedVariable does the lookup. Any step that
 * fails, or a type that is not a class, yields null.
 */
package com.intellij.dataspell.jupyter.customCells.sql.resolver

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.py.environment.stores.JupyterEnvironmentStore
import com.intellij.psi.util.QualifiedName
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl
import com.jetbrains.python.debugger.PyDebugValue
import com.jetbrains.python.psi.PyClass
import com.jetbrains.python.psi.PyQualifiedExpression
import com.jetbrains.python.psi.PyReferenceExpression
import com.jetbrains.python.psi.resolve.PyResolveImportUtil
import com.jetbrains.python.psi.types.PyClassTypeImpl
import com.jetbrains.python.psi.types.PyType
import com.jetbrains.python.psi.types.PyTypeProviderBase
import com.jetbrains.python.psi.types.TypeEvalContext

class JupyterRuntimeTypeProvider : PyTypeProviderBase() {

  override fun getReferenceExpressionType(referenceExpression: PyReferenceExpression, context: TypeEvalContext): PyType? {
    val origin = context.origin
    // Only files that takeIfBacked accepts get a runtime type; returning null for other files
    // leaves typing to the other providers.
    return if (origin?.virtualFile?.let { BackedNotebookVirtualFile.takeIfBacked(it) } != null) {
      // Passing false makes this an instance type of the class, not the type of the class
      // definition itself.
      resolveCreatedVariable(referenceExpression, context)?.let { PyClassTypeImpl(it, false) }
    }
    else {
      null
    }
  }

  private fun resolveCreatedVariable(element: PyQualifiedExpression, context: TypeEvalContext): PyClass? {
    val origin = context.origin ?: return null
    val virtualFile = origin.virtualFile ?: return null

    // Qualified expressions such as a.b are skipped; only bare names are looked up.
    if (element.isQualified) return null
    val name = element.referencedName ?: return null

    // Check that we have nothing else defined before current element
    if (element.reference?.resolve() != null) return null

    // The first variable node with a matching name wins. A debug value with typeQualifier
    // "pandas.core.frame" and type "DataFrame" becomes "pandas.core.frame.DataFrame", resolved
    // from the element's own module context.
    return JupyterEnvironmentStore
      .getInstance(element.project)
      .getGlobalPythonVariables(virtualFile, element.project)
      ?.firstOrNull { it is XValueNodeImpl && it.name == name }
      ?.let { it as? XValueNodeImpl }
      ?.let { it.valueContainer as? PyDebugValue }
      ?.let { entry ->
        PyResolveImportUtil.resolveTopLevelMember(
          QualifiedName.fromDottedString("${entry.typeQualifier}.${entry.type}"),
          PyResolveImportUtil.fromFoothold(element)
        )
      }
      .let { it as? PyClass }
  }
}
