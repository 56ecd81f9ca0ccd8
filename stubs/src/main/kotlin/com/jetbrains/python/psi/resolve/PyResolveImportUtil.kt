// Stand-in for the host IDE's API of package com.jetbrains.python.psi.resolve, written from this project's calls.
package com.jetbrains.python.psi.resolve

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.QualifiedName
import com.jetbrains.python.psi.PyClass
import java.util.concurrent.ConcurrentHashMap

class PyQualifiedNameResolveContext(val foothold: PsiFile)

/** Resolves a module member by asking /usr/bin/python3 whether it imports and is a class. */
object PyResolveImportUtil {
  private val classes = ConcurrentHashMap<String, Boolean>()

  @JvmStatic fun fromFoothold(element: PsiElement) = PyQualifiedNameResolveContext(element.containingFile)

  @JvmStatic fun resolveTopLevelMember(name: QualifiedName, context: PyQualifiedNameResolveContext): PsiElement? {
    // Asks a Python process and caches any failure as false; the IDE resolves the SDK's files.
    val isClass = classes.getOrPut(name.toString()) {
      val script = "import importlib, sys\nm, _, a = sys.argv[1].rpartition('.')\nprint(isinstance(getattr(importlib.import_module(m), a), type))"
      runCatching {
        val process = ProcessBuilder(JupyterNotebookSession.PYTHON, "-c", script, name.toString()).redirectErrorStream(true).start()
        process.inputStream.bufferedReader().readText().trim().endsWith("True")
      }.getOrDefault(false)
    }
    return if (isClass) PyClass(name.toString(), context.foothold) else null
  }
}
