// Stand-in for the host IDE's API of package com.jetbrains.python.inspections, written from this project's calls.
package com.jetbrains.python.inspections

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiTreeElement
import com.jetbrains.python.psi.PyElement
import com.jetbrains.python.psi.PyReferenceExpression
import com.jetbrains.python.psi.resolve.PyReferenceResolveProvider
import com.jetbrains.python.psi.types.TypeEvalContext

abstract class PyInspectionExtension {
  open fun ignoreUnresolvedReference(node: PyElement, reference: PsiReference, context: TypeEvalContext): Boolean = false

  companion object {
    val EP_NAME = ExtensionPointName<PyInspectionExtension>("Pythonid.inspectionExtension")
  }
}

/** The unresolved-reference inspection: names that resolve nowhere (nor through a resolve provider), are no builtins and that no extension lets pass. */
object PyUnresolvedReferencesInspection {
  private val builtins: Set<String> by lazy {
    val process = ProcessBuilder(JupyterNotebookSession.PYTHON, "-c", "import builtins; print(' '.join(dir(builtins)))").start()
    process.inputStream.bufferedReader().readText().split(" ", "\n").toSet()
  }

  /**
   * Unlike the host's inspection, which reports problems to a holder as it visits elements, this
   * stub returns every unresolved reference of the whole file as a list.
   */
  fun check(file: PsiFile): List<PyReferenceExpression> {
    val context = TypeEvalContext.codeAnalysis(file.project, file)
    fun all(e: PsiTreeElement): Sequence<PsiTreeElement> = sequenceOf(e) + e.kids.asSequence().flatMap { all(it) }
    return file.children.asSequence().flatMap { all(it) }.filterIsInstance<PyReferenceExpression>().filter { ref ->
      ref.reference.resolve() == null && ref.name !in builtins &&
      PyReferenceResolveProvider.EP_NAME.getExtensionList().all { it.resolveName(ref, context).isEmpty() } &&
      PyInspectionExtension.EP_NAME.getExtensionList().none { it.ignoreUnresolvedReference(ref, ref.reference, context) }
    }.toList()
  }
}
