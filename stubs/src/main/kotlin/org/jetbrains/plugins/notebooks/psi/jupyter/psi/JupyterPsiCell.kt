// Stand-in for the host IDE's API of package org.jetbrains.plugins.notebooks.psi.jupyter.psi, written from this project's calls.
package org.jetbrains.plugins.notebooks.psi.jupyter.psi

import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.PsiTreeElement
import com.intellij.psi.PsiWhiteSpace
import com.jetbrains.python.psi.PythonStatementParser

/** A notebook cell in the file's PSI: its marker line and its source. */
class JupyterPsiCell(file: PsiFile, range: TextRange, val interval: NotebookCellLines.Interval) : PsiTreeElement(file, range), PsiLanguageInjectionHost {
  lateinit var cellMarker: PsiComment
  lateinit var source: PsiTreeElement
}

/** Parses a notebook document: one JupyterPsiCell per cell; the source of a code cell holds Python statements. */
object JupyterPsiParser {
  fun parse(file: PsiFile): List<PsiTreeElement> {
    val document = file.document ?: return emptyList()
    return NotebookCellLines.get(document).intervals.map { interval ->
      val start = document.getLineStartOffset(interval.lines.first)
      val end = document.getLineEndOffset(interval.lines.last)
      val markerEnd = document.getLineEndOffset(interval.lines.first)
      JupyterPsiCell(file, TextRange(start, end), interval).apply {
        cellMarker = PsiComment(file, TextRange(start, markerEnd)).also { add(it) }
        val sourceStart = minOf(markerEnd + 1, end)
        if (sourceStart > markerEnd) add(PsiWhiteSpace(file, TextRange(markerEnd, sourceStart)))
        source = PsiTreeElement(file, TextRange(sourceStart, end)).also { add(it) }
        if (interval.header.isEmpty()) PythonStatementParser.parse(source)
      }
    }
  }
}
