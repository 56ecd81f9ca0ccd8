// Stand-in for the host IDE's API of package com.jetbrains.python.psi, written from this project's calls.
// Python PSI at statement level: the stand-in splits code into top-level statements (a line at the left margin starts
// one; indented lines, open brackets and a trailing backslash continue it), knows the names assignments, imports,
// def and class define, and makes the leading name of an expression statement a reference.
package com.jetbrains.python.psi

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiTreeElement
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.tree.IElementType
import com.jetbrains.python.PyElementTypes
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterPsiCell

interface PyElement : PsiElement {
  val name: String?
}

interface PyQualifiedExpression : PyElement {
  val isQualified: Boolean
  val referencedName: String?
}

open class PyStatement(file: PsiFile, range: TextRange, val definedNames: List<String>) : PsiTreeElement(file, range), PyElement {
  override val name: String? get() = null
  override val elementType: IElementType get() = PyElementTypes.STATEMENT
}

class PyExpressionStatement(file: PsiFile, range: TextRange) : PyStatement(file, range, emptyList()) {
  override val elementType: IElementType get() = PyElementTypes.EXPRESSION_STATEMENT
}

/** An expression the stand-in does not take apart further. */
class PyExpression(file: PsiFile, range: TextRange) : PsiTreeElement(file, range), PyElement {
  override val name: String? get() = null
}

/** A plain name; it resolves to the nearest earlier statement of a code cell that defines it. */
class PyReferenceExpression(file: PsiFile, range: TextRange) : PsiTreeElement(file, range), PyQualifiedExpression {
  override val name: String get() = text
  /**
   * This is always false in this stub, even where a name has a qualifier, while the host's PSI
   * reports a.b as qualified.
   */
  override val isQualified: Boolean get() = false
  override val referencedName: String get() = text
  /**
   * Resolution here only picks the last code-cell statement that ends before this name and defines
   * it, while the host's resolver also follows Python scopes, imports and builtins.
   */
  private val reference: PsiReference = PsiReference {
    containingFile.children.filterIsInstance<JupyterPsiCell>().flatMap { it.source.kids }.filterIsInstance<PyStatement>()
      .lastOrNull { it.textRange.endOffset <= textRange.startOffset && name in it.definedNames }
  }
  override fun getReference(): PsiReference = reference
}

/** A class found by its qualified name. */
class PyClass(override val qualifiedName: String?, private val containingFile: PsiFile) : PsiElement, PyQualifiedNameOwner {
  override fun getContainingFile(): PsiFile = containingFile
  override fun getProject() = containingFile.project
}

object PythonStatementParser {
  private val identifier = Regex("[A-Za-z_][A-Za-z0-9_]*")
  private val keywords = setOf("if", "elif", "else", "for", "while", "with", "try", "except", "finally", "return", "pass", "raise",
                               "del", "global", "nonlocal", "assert", "break", "continue", "async", "await", "lambda", "not", "yield")

  fun parse(source: PsiTreeElement) {
    val file = source.containingFile
    val text = source.text
    val base = source.textRange.startOffset
    var offset = 0
    var gapStart = 0
    var statementStart = -1
    var statementEnd = 0
    var depth = 0
    var continued = false
    fun gap(end: Int) { if (end > gapStart) source.add(PsiWhiteSpace(file, TextRange(base + gapStart, base + end))) }
    fun close() {
      if (statementStart < 0) return
      gap(statementStart)
      source.add(statement(file, TextRange(base + statementStart, base + statementEnd)))
      gapStart = statementEnd
      statementStart = -1
    }
    for (line in text.split("\n")) {
      val end = offset + line.length
      val trimmed = line.trim()
      val inside = statementStart >= 0 && (depth > 0 || continued || (trimmed.isNotEmpty() && line[0].isWhitespace()))
      when {
        inside -> statementEnd = end
        trimmed.isEmpty() -> {}
        trimmed.startsWith("#") -> { close(); gap(offset); source.add(PsiComment(file, TextRange(base + offset, base + end))); gapStart = end }
        else -> { close(); statementStart = offset; statementEnd = end; depth = 0 }
      }
      if (statementStart >= 0 && trimmed.isNotEmpty() && !trimmed.startsWith("#")) {
        // Brackets are counted on the raw line, including any inside strings or comments, where
        // the host's lexer counts only bracket tokens.
        depth += line.count { it in "([{" } - line.count { it in ")]}" }
        continued = trimmed.endsWith("\\")
      }
      offset = end + 1
    }
    close()
    gap(text.length)
  }

  private fun statement(file: PsiFile, range: TextRange): PyStatement {
    val text = range.substring(file.text)
    val first = identifier.find(text)?.takeIf { it.range.first == 0 }?.value
    // An annotated assignment such as x: int = 1, or a target like a.b or x[0], defines no name
    // here, unlike the host's PSI, which keeps those targets.
    val defined = when {
      first == "import" -> text.removePrefix("import").split(",").map { it.trim().split(" as ").last().trim().substringBefore(".") }
      first == "from" -> text.substringAfter(" import ").trim('(', ')', ' ').split(",").map { it.trim().split(" as ").last().trim() }
      first == "def" || first == "class" -> listOfNotNull(identifier.find(text, first.length)?.value)
      else -> Regex("^([A-Za-z_][A-Za-z0-9_]*(\\s*,\\s*[A-Za-z_][A-Za-z0-9_]*)*)\\s*=(?!=)").find(text)?.groupValues?.get(1)
                ?.split(",")?.map { it.trim() }
    }
    if (defined != null || first in keywords) return PyStatement(file, range, defined.orEmpty())
    return PyExpressionStatement(file, range).apply {
      val nameRange = first?.let { TextRange(range.startOffset, range.startOffset + it.length) }
      when {
        nameRange != null && nameRange == range -> add(PyReferenceExpression(file, nameRange).apply { add(PsiTreeElement(file, nameRange)) })
        else -> add(PyExpression(file, range).apply { if (nameRange != null) add(PyReferenceExpression(file, nameRange).apply { add(PsiTreeElement(file, nameRange)) }) })
      }
    }
  }
}
