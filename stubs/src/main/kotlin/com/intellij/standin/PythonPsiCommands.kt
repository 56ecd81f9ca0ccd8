// Stand-in IDE launcher: `open` on a notebook with --complete, --resolve, --doc or --rename LINE:COL: the registered
// Python completion contributors, reference resolve providers and documentation target providers run on the
// stand-in's Python PSI of the notebook's text at that place (LINE and COL count from 0).
package com.intellij.standin

import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.PrefixMatcher
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.platform.backend.documentation.PsiDocumentationTargetProvider
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiNamedElement
import com.jetbrains.python.PythonLanguage
import com.jetbrains.python.psi.PyReferenceExpression
import com.jetbrains.python.psi.resolve.PyReferenceResolveProvider
import com.jetbrains.python.psi.types.TypeEvalContext

fun StandInIde.pythonPsi(editor: NotebookEditor) {
  if (!editor.notebook.language.isKindOf(PythonLanguage.getInstance())) return
  val psiFile = PsiFile(project, editor.file)
  val document = editor.editor.document
  fun offset(spec: String): Int {
    val (line, col) = spec.split(":").map { it.toInt() }
    return document.getLineStartOffset(line) + col
  }
  /** The element at the place; at the end of a name, the name's. */
  fun element(at: Int): PsiElement? = psiFile.findElementAt(at)?.takeIf { at < document.textLength && !document.text[at].isWhitespace() }
    ?: psiFile.findElementAt(at - 1)
  fun reference(spec: String): PyReferenceExpression? =
    generateSequence(element(offset(spec))) { it.parent }.filterIsInstance<PyReferenceExpression>().firstOrNull()
  /** The code cells' own definition, else what the registered resolve providers give. */
  fun resolve(spec: String): PsiElement? {
    val ref = reference(spec) ?: return null.also { println("resolve: no name at $spec") }
    val target = ref.reference.resolve() ?: PyReferenceResolveProvider.EP_NAME.getExtensionList()
      .flatMap { it.resolveName(ref, TypeEvalContext.codeAnalysis(project, psiFile)) }.firstOrNull()?.element
    val where = target?.let { " (cell ${editor.cellLine(document.getLineNumber(it.textOffset)).first})" }.orEmpty()
    println("resolve ${ref.name}: ${target ?: "unresolved"}$where")
    return target
  }
  options.complete?.let { spec ->
    val at = offset(spec)
    val prefix = document.text.substring(0, at).takeLastWhile { it.isLetterOrDigit() || it == '_' }
    val position = element(at) ?: return@let
    CompletionContributor.run(CompletionContributor.forLanguage(PythonLanguage.getInstance().id), CompletionParameters(position, psiFile),
                              PrefixMatcher(prefix)) { println("completion: ${it.lookupElement}") }
  }
  options.resolve?.let { resolve(it) }
  options.doc?.let { spec ->
    val target = resolve(spec) ?: return@let
    val documentation = PsiDocumentationTargetProvider.EP_NAME.getExtensionList().firstNotNullOfOrNull { it.documentationTarget(target, reference(spec)) }
    println("documentation: ${documentation?.computeDocumentation()?.html ?: "none"}")
  }
  options.rename?.let { spec ->
    val (place, newName) = spec.split(":").let { it.take(2).joinToString(":") to it[2] }
    val ref = reference(place) ?: return@let
    val target = resolve(place) as? PsiNamedElement ?: return@let
    val oldName = ref.name
    // Only this one reference and the target's own name change, unlike the IDE's rename
    // refactoring, which also updates every other usage.
    WriteCommandAction.writeCommandAction(project).withName("Rename").run<RuntimeException> {
      document.replaceString(ref.textRange.startOffset, ref.textRange.endOffset, newName)
      target.setName(newName)
    }
    editor.modified = true
    println("renamed $oldName to $newName")
  }
}
