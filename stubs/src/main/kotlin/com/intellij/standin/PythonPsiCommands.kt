// Stand-in IDE launcher: `open` on a notebook with --complete, --resolve, --doc or --rename LINE:COL: the registered
// Python completion contributors, reference resolve providers and documentation target providers run on a plain
// Python element made for the name at that place of the notebook's text (LINE and COL count from 0).
package com.intellij.standin

import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.PrefixMatcher
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.platform.backend.documentation.PsiDocumentationTargetProvider
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiNamedElement
import com.intellij.psi.PsiTextElement
import com.jetbrains.python.PythonLanguage
import com.jetbrains.python.psi.impl.PyReferenceExpressionImpl
import com.jetbrains.python.psi.resolve.PyReferenceResolveProvider
import com.jetbrains.python.psi.types.TypeEvalContext

fun StandInIde.pythonPsi(editor: NotebookEditor) {
  val psiFile = PsiFile(project, editor.file, editor.notebook.language)
  val document = editor.editor.document
  fun offset(spec: String): Int {
    val (line, col) = spec.split(":").map { it.toInt() }
    return document.getLineStartOffset(line) + col
  }
  fun isNameChar(c: Char) = c.isLetterOrDigit() || c == '_'
  /** The reference at the offset: the name around it. */
  fun reference(spec: String): PyReferenceExpressionImpl {
    val at = offset(spec)
    val text = document.text
    val start = (at downTo 1).firstOrNull { !isNameChar(text[it - 1]) } ?: 0
    val end = (at until text.length).firstOrNull { !isNameChar(text[it]) } ?: text.length
    return PyReferenceExpressionImpl(psiFile, start, text.substring(start, end))
  }
  fun resolve(spec: String): PsiElement? {
    val ref = reference(spec)
    val target = PyReferenceResolveProvider.EP_NAME.getExtensionList().flatMap { it.resolveName(ref, TypeEvalContext()) }.firstOrNull()?.element
    val where = target?.textRange?.let { " (cell ${editor.cellLine(document.getLineNumber(it.startOffset)).first})" }.orEmpty()
    println("resolve ${ref.name}: ${target ?: "unresolved"}$where")
    return target
  }
  if (!editor.notebook.language.isKindOf(PythonLanguage.getInstance())) return
  options.complete?.let { spec ->
    val at = offset(spec)
    val start = (at downTo 1).firstOrNull { !isNameChar(document.text[it - 1]) } ?: 0
    val position = PsiTextElement(psiFile, start, document.text.substring(start, at))
    CompletionContributor.run(CompletionContributor.forLanguage(PythonLanguage.getInstance().id), CompletionParameters(position, psiFile),
                              PrefixMatcher(position.text)) { println("completion: ${it.lookupElement}") }
  }
  options.resolve?.let { resolve(it) }
  options.doc?.let { spec ->
    val target = resolve(spec) ?: return@let
    val documentation = PsiDocumentationTargetProvider.EP_NAME.getExtensionList().firstNotNullOfOrNull { it.documentationTarget(target, reference(spec)) }
    println("documentation: ${documentation?.computeDocumentation()?.html ?: "none"}")
  }
  options.rename?.let { spec ->
    val (place, newName) = spec.split(":").let { it.take(2).joinToString(":") to it[2] }
    val target = resolve(place) as? PsiNamedElement ?: return@let
    val ref = reference(place)
    WriteCommandAction.writeCommandAction(project).withName("Rename").run<RuntimeException> {
      target.setName(newName)
      document.replaceString(ref.textRange.startOffset, ref.textRange.endOffset, newName)
    }
    editor.modified = true
    println("renamed ${ref.name} to $newName")
  }
}
