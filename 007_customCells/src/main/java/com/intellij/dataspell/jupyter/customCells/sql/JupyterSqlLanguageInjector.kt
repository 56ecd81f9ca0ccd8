/*
 * Injects an SQL language into notebook PSI cells whose marker line is exactly "#%% sql", but only
 * while the registry flag is on. The dialect comes from the data source named in the matching
 * notebook cell's SQL metadata. If that metadata has no data source name, the dialect is Postgres.
 * If any lookup step fails, it falls back to the generic default dialect. The injected range
 * covers only the cell's source part.
 */
package com.intellij.dataspell.jupyter.customCells.sql

import com.intellij.database.Dbms
import com.intellij.database.dialects.base.startOffset
import com.intellij.database.util.DbSqlUtil
import com.intellij.dataspell.jupyter.customCells.sql.metadata.sqlMetadata
import com.intellij.dataspell.jupyter.customCells.sql.run.findDataBaseByName
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.lang.Language
import com.intellij.lang.injection.MultiHostInjector
import com.intellij.lang.injection.MultiHostRegistrar
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiLanguageInjectionHost
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterPsiCell

internal class JupyterSqlLanguageInjector : MultiHostInjector {
  override fun getLanguagesToInject(registrar: MultiHostRegistrar, cell: PsiElement) {
    if (!JupyterSqlPluginSettings.isEnabled) return

    if (cell !is JupyterPsiCell) return
    if (!cell.isSqlCell) return

    // getDialectFromDataSource returns null whenever the file, document, cell, metadata or named
    // data source cannot be found, so the generic dialect is the fallback.
    val dialect = cell.getDialectFromDataSource() ?: JupyterSqlPluginSettings.defaultLanguage
    registrar
      .startInjecting(dialect)
      .addPlace(null, null, cell as PsiLanguageInjectionHost, cell.source.textRangeInParent)
      .doneInjecting()
  }

  private val elementsToInject: List<Class<out PsiElement>> = listOf(JupyterPsiCell::class.java)

  override fun elementsToInjectIn(): List<Class<out PsiElement>> = elementsToInject
}

// Resolves the SQL dialect from the data source bound to the notebook cell's metadata
private fun PsiElement.getDialectFromDataSource(): Language? {
  val virtualFile = containingFile?.virtualFile ?: return null
  val notebook = BackedNotebookVirtualFile.takeIfBacked(virtualFile) ?: return null
  val document = PsiDocumentManager.getInstance(project).getDocument(containingFile) ?: return null
  if (!NotebookCellLines.hasSupport(document)) return null
  // The PSI start offset is turned into a document line. The first interval yielded from that line
  // is the enclosing notebook cell, and its ordinal is used as the cell index.
  val currentLine = document.getLineNumber(startOffset)
  val interval = NotebookCellLines.get(document).intervalsIterator(currentLine).next()
  val cell = notebook.notebookOrNull?.getCell(interval.ordinal) ?: return null
  if (cell.cellTypeProvider.jupyterCellType != JupyterCellType.SQL) return null
  val metadata = cell.sqlMetadata ?: return null
  // Metadata without a data source name picks Postgres rather than the generic dialect used when
  // lookups fail.
  val name = metadata.dataSourceName ?: return DbSqlUtil.getLanguage(Dbms.POSTGRES)
  val dataSource = findDataBaseByName(project, name) ?: return null
  return dataSource.language
}

private val JupyterPsiCell.isSqlCell: Boolean
  get() {
    // Only one trailing newline is removed, so "#%% sql\n" matches but "#%% sql " with a trailing
    // space does not.
    val line = cellMarker.text.let { if (it.endsWith("\n")) it.dropLast(1) else it }
    return line == "#%% sql"
  }
