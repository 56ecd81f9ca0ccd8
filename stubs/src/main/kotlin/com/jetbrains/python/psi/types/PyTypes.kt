// Stand-in for the host IDE's API of package com.jetbrains.python.psi.types, written from this project's calls.
// The stand-in infers no types from code: a type comes from the registered type providers, else, for a name a
// notebook defines, from the class of the kernel's global of that name (after cells have run).
package com.jetbrains.python.psi.types

import com.intellij.jupyter.py.environment.stores.JupyterEnvironmentStore
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.jetbrains.python.debugger.PyDebugValue
import com.jetbrains.python.psi.PyClass
import com.jetbrains.python.psi.PyReferenceExpression

interface PyType {
  val name: String? get() = null
}

interface PyClassType : PyType {
  val pyClass: PyClass
}

class PyClassTypeImpl(override val pyClass: PyClass, val isDefinition: Boolean) : PyClassType {
  override val name: String? get() = pyClass.qualifiedName?.substringAfterLast('.')
  override fun toString() = "PyClassType: ${pyClass.qualifiedName}"
}

abstract class PyTypeProviderBase {
  open fun getReferenceExpressionType(referenceExpression: PyReferenceExpression, context: TypeEvalContext): PyType? = null

  companion object {
    val EP_NAME = ExtensionPointName<PyTypeProviderBase>("Pythonid.typeProvider")
  }
}

class TypeEvalContext private constructor(val origin: PsiFile?) {
  class Key

  fun getType(element: PsiElement): PyType? {
    if (element !is PyReferenceExpression) return null
    val context = if (origin == null) TypeEvalContext(element.containingFile) else this
    PyTypeProviderBase.EP_NAME.getExtensionList().firstNotNullOfOrNull { it.getReferenceExpressionType(element, context) }?.let { return it }
    if (element.reference.resolve() == null) return null
    val file = element.containingFile.virtualFile ?: return null
    val value = JupyterEnvironmentStore.getInstance(element.project).getGlobalPythonVariables(file, element.project)
      ?.firstOrNull { it.name == element.name }?.valueContainer as? PyDebugValue ?: return null
    return PyClassTypeImpl(PyClass("${value.typeQualifier}.${value.type}", element.containingFile), false)
  }

  companion object {
    @JvmStatic fun deepCodeInsight(project: Project) = TypeEvalContext(null)
    @JvmStatic fun codeAnalysis(project: Project, origin: PsiFile?) = TypeEvalContext(origin)
  }
}
