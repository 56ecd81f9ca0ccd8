/*
 * Adds completion entries for names declared in variable cells above the caret, after the other
 * completion contributors have run. Their lookup strings go into a set and their results are
 * passed through unchanged. Variable cells are then walked nearest first, and each declared name
 * not yet seen becomes an entry carrying its type text and a shortened value.
 */
package com.intellij.dataspell.jupyter.customCells.variables.python

import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionProvider
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.icons.AllIcons
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiDocumentManager
import com.intellij.util.ProcessingContext

/** Offers completion items for variables declared in cells above the completion caret. */
internal class VariableCellCompletionProvider : CompletionProvider<CompletionParameters>() {
  override fun addCompletions(
    parameters: CompletionParameters,
    context: ProcessingContext,
    result: CompletionResultSet,
  ) {
    val names = HashSet<String>()
    // Other contributors run first so their names are recorded before any variable-cell name is
    // added, and passResult keeps their items in the list.
    result.runRemainingContributors(parameters) { completionResult ->
      names.add(completionResult.lookupElement.lookupString)
      result.passResult(completionResult)
    }

    val file = parameters.originalFile
    val document = PsiDocumentManager.getInstance(file.project).getDocument(file) ?: return
    val textOffset = parameters.position.textOffset

    val elements = buildList {
      val iter = file.cellsAboveTextOffsetIterator(document, textOffset)
      for ((cell, cellTypeProvider) in iter) {
        val (varName, varType) = cellTypeProvider.declaredVariable(file, cell)
        // names.add returns false for a name already seen, so a name offered by another
        // contributor is skipped. Because cells come nearest first, a nearer cell also wins over a
        // farther cell declaring the same name.
        if (varName.isNullOrBlank() || !names.add(varName)) continue

        val varValue = cellTypeProvider.valueText(cell)
        val lookupItem = LookupElementBuilder.create(varName)
          .withIcon(AllIcons.Nodes.Variable)
          .withTypeText(varType?.name, true)
          .withTailText(varValue?.let { " = " + StringUtil.shortenTextWithEllipsis(it.trim(), 60, 0) }, true)
        add(lookupItem)
      }
    }

    result.withPrefixMatcher(result.prefixMatcher).apply {
      for (element in elements) {
        addElement(element)
      }
    }
  }
}
