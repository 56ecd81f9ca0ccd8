// Stand-in IDE launcher: the notebook editor (what it shows when a notebook opens) and the notebook commands run, drop, convert.
package com.intellij.standin

import com.intellij.database.intentions.RunQueryIntentionActionAvailable
import com.intellij.injected.editor.VirtualFileWindow
import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.core.impl.actions.NotebookCellConverter
import com.intellij.jupyter.core.core.impl.actions.NotebookCellConverterTask
import com.intellij.jupyter.core.core.impl.actions.NotebookCellLinesDocumentUtils
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.editor.handlers.LanguageTableDataFileDropHandler
import com.intellij.jupyter.core.editor.handlers.NotebookVariableNameExtractor
import com.intellij.jupyter.core.editor.handlers.TableDataFileDropHandler
import com.intellij.jupyter.core.editor.handlers.TableDataFileDropHandlerContext
import com.intellij.lang.injection.MultiHostInjector
import com.intellij.lang.injection.MultiHostRegistrar
import com.intellij.notebooks.jupyter.core.jupyter.CellType
import com.intellij.notebooks.visualization.controllers.selfUpdate.SelfManagedControllerFactory
import com.intellij.openapi.actionSystem.impl.ActionButtonWithText
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.editor.event.EditorFactoryEvent
import com.intellij.openapi.editor.event.EditorFactoryListener
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.sql.psi.impl.SqlFileImpl
import com.jetbrains.python.inspections.PyUnresolvedReferencesInspection
import com.jetbrains.python.psi.PyExpressionStatement
import com.jetbrains.python.psi.PyReferenceExpression
import com.jetbrains.python.psi.types.PyClassType
import com.jetbrains.python.psi.types.TypeEvalContext
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellTypeProvider
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterPsiCell
import java.awt.Component
import java.awt.Container
import javax.swing.AbstractButton
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import kotlinx.coroutines.runBlocking

/** Runs the notebook's cells (or cell --cell N; with --interrupt-after MS the running cell is interrupted) through the registered cell task builders and the kernel; prints and saves the outputs. */
fun StandInIde.runCommand(path: String) {
  val file = open(path)
  runCells(editors[file] ?: error("not a notebook: $path"))
}

/** Runs the open notebook's cells (or cell --cell N), as `run` does. */
fun StandInIde.runCells(editor: NotebookEditor) {
  val file = editor.file
  val manager = JupyterExecutionManager.getInstance(project, BackedNotebookVirtualFile.takeIfBacked(file)!!)
  val intervals = NotebookCellLines.get(editor.editor).intervals
  val targets = options.cell?.let { listOf(intervals.getOrNull(it) ?: error("no cell $it")) } ?: intervals
  options.interruptAfter?.let { millis ->
    Thread {
      Thread.sleep(millis)
      println("interrupting the running cell")
      runBlocking { manager.interrupt() }
    }.apply { isDaemon = true }.start()
  }
  runCells(editor, targets)
  editor.modified = true
}

fun printOutputs(cell: JupyterCell) {
  for (output in cell.outputs?.json ?: return) {
    when (output.get("output_type")?.asText()) {
      "stream" -> println("  ${output.get("name").asText()}: " + output.get("text").asText().trimEnd().replace("\n", "\n    "))
      "execute_result", "display_data" -> println("  result: " + (output.get("data").get("text/plain")?.asText() ?: "<${output.get("data").fieldNames().next()}>").replace("\n", "\n    "))
      "error" -> println("  error: ${output.get("ename").asText()}: ${output.get("evalue").asText()}")
    }
  }
}

/** What a notebook editor shows when it opens: cells, what our code attaches (toolbars, injections), inspections. */
fun StandInIde.notebookOpened(editor: NotebookEditor) {
  ApplicationManager.getApplication().waitForBackgroundWork()
  if (options.run && options.words.getOrNull(1) == "open") runCells(editor, NotebookCellLines.get(editor.editor).intervals)
  buildToolbars(editor)
  printToolbars(editor)
  options.press?.let { text ->
    val cell = options.cell ?: error("--press needs --cell")
    val toolbar = toolbarOf(editor, cell) ?: error("no toolbar in cell $cell")
    clickButton(text, toolbar) || error("no button '$text' in the toolbar of cell $cell")
    buildToolbars(editor)
    printToolbars(editor)
  }
  val psi = PsiManager.getInstance(project).findFile(editor.file)!!
  for (jupyterCell in psi.children.filterIsInstance<JupyterPsiCell>()) {
    val registrar = MultiHostRegistrar()
    // Only the file's direct JupyterPsiCell children are offered to the injectors here. The
    // platform offers every injection host of a class an injector lists, at any depth of the PSI
    // tree.
    MultiHostInjector.EP_NAME.getExtensionList().filter { i -> i.elementsToInjectIn().any { it.isInstance(jupyterCell) } }
      .forEach { it.getLanguagesToInject(registrar, jupyterCell) }
    for (injection in registrar.injections) {
      println("cell ${jupyterCell.interval.ordinal}: injected language: ${injection.language.id}")
      val range = injection.rangeInHost.let { TextRange(it.startOffset + jupyterCell.textRange.startOffset, it.endOffset + jupyterCell.textRange.startOffset) }
      val sqlFile = SqlFileImpl(project, VirtualFileWindow(editor.file), range)
      val available = RunQueryIntentionActionAvailable.EP_NAME.getExtensionList().all { it.isAvailable(editor.editor, sqlFile) }
      println("cell ${jupyterCell.interval.ordinal}: run query intention: ${if (available) "offered" else "not offered"}")
    }
  }
  for (ref in PyUnresolvedReferencesInspection.check(psi)) println("unresolved reference: cell ${cellOf(psi, ref)}: ${ref.name}")
  val types = TypeEvalContext.codeAnalysis(project, psi)
  for (cell in psi.children.filterIsInstance<JupyterPsiCell>()) {
    val last = cell.source.kids.lastOrNull { it is PyExpressionStatement }?.firstChild as? PyReferenceExpression ?: continue
    types.getType(last)?.let { println("cell ${cell.interval.ordinal}: type of ${last.name}: ${(it as? PyClassType)?.pyClass?.qualifiedName ?: it}") }
  }
}

private fun cellOf(psi: PsiFile, element: PsiElement): Int? =
  psi.children.filterIsInstance<JupyterPsiCell>().firstOrNull { element.textRange.startOffset in it.textRange }?.interval?.ordinal

/** The cell toolbars our controller factories make (again, after a change). */
private fun buildToolbars(editor: NotebookEditor) {
  editor.editor.inlays.clear()
  for (cell in NotebookCellInlayManager.get(editor.editor)!!.cells) {
    SelfManagedControllerFactory.EP_NAME.getExtensionList().forEach { it.createController(cell)?.checkAndRebuildInlays() }
  }
}

private fun toolbarOf(editor: NotebookEditor, cell: Int): Component? {
  val line = NotebookCellLines.get(editor.editor).intervals.getOrNull(cell)?.lines?.first ?: return null
  return editor.editor.inlays.firstOrNull { it.line == line }?.renderer as? Component
}

/** Prints each cell's toolbar: its buttons' texts ("v" for a button that opens a popup). */
fun printToolbars(editor: NotebookEditor) {
  for (interval in NotebookCellLines.get(editor.editor).intervals) {
    val toolbar = toolbarOf(editor, interval.ordinal) ?: continue
    val buttons = generateSequence(listOf(toolbar)) { level -> level.flatMap { (it as? Container)?.components?.toList().orEmpty() }.ifEmpty { null } }
      .flatten().filterIsInstance<AbstractButton>()
    println("cell ${interval.ordinal} toolbar: " + buttons.joinToString(" ") { "[${it.text.orEmpty()}${if ((it as? ActionButtonWithText)?.shallPaintDownArrow() == true) " v" else ""}]" })
  }
}

fun StandInIde.runCells(editor: NotebookEditor, targets: List<NotebookCellLines.Interval>) {
  editor.modified = true
  val manager = JupyterExecutionManager.getInstance(project, BackedNotebookVirtualFile.takeIfBacked(editor.file)!!)
  runBlocking {
    for (interval in targets) {
      val result = manager.executeCell(NotebookIntervalPointerFactory.get(editor.editor).create(interval)) ?: continue
      println("cell ${interval.ordinal}: $result")
      printOutputs(editor.notebook.getCell(interval.ordinal))
      (result as? JupyterTaskExecutorResult.Failed)?.message?.let { println("  failed: $it") }
    }
  }
}

/** Drops a data file into the notebook: the registered handler's code becomes a new cell below --cell N (or at the end). */
fun StandInIde.dropCommand(notebookPath: String, dataPath: String) {
  val editor = editors[open(notebookPath)] ?: error("not a notebook: $notebookPath")
  val data = project.basePath.resolve(dataPath).normalize()
  val handler = TableDataFileDropHandler.findApplicable(editor.notebook.language, data.fileName.toString().substringAfterLast('.'))
                ?: error("no drop handler for ${data.fileName}")
  val existing = NotebookVariableNameExtractor.EP_NAME.getExtensionList().flatMap { it.extractExistingNames(editor.notebook) }.toSet()
  val suggested = (handler as? LanguageTableDataFileDropHandler)?.nameSuggester?.createDataframeName(project, data.fileName.toString().substringBeforeLast('.'))
  val name = if (suggested != null && suggested in existing) generateSequence(1) { it + 1 }.map { "${suggested}_$it" }.first { it !in existing } else null
  val code = handler.generateCellCode(TableDataFileDropHandlerContext(project, data, editor.file.toNioPath(), name))
  println("drop: ${handler.operatorName}")
  val at = options.cell?.plus(1) ?: NotebookCellLines.get(editor.editor).intervals.size
  val text = NotebookCellLinesEditHelper.getOrNull(editor.editor)!!.makeCell(code, CellType.CODE, null)!!
  val interval = NotebookCellLinesDocumentUtils.insertCells(editor.editor.document, NotebookCellLines.get(editor.editor), text, at, true).single()
  println("cell inserted: $at:\n" + code.prependIndent("  "))
  if (options.run) runCells(editor, listOf(interval))
}

/** Changes cell --cell N to another type: a registered converter takes it over, else the header changes; --undo undoes it. */
fun StandInIde.convertCommand(notebookPath: String, type: String) {
  val editor = editors[open(notebookPath)] ?: error("not a notebook: $notebookPath")
  val interval = NotebookCellLines.get(editor.editor).intervals.getOrNull(options.cell ?: error("convert needs --cell")) ?: error("no such cell")
  val newType = JupyterCellType(type.uppercase())
  var converter: NotebookCellConverter? = null
  WriteCommandAction.writeCommandAction(project).withName("Change Cell Type").run<RuntimeException> {
    converter = NotebookCellConverter.EP_NAME.getExtensionList().firstOrNull { it.convertCell(NotebookCellConverterTask(editor.editor, interval, newType)) }
    if (converter == null) {
      val header = JupyterCellTypeProvider.providerByType(newType).cellHeader
      val text = NotebookCellLinesEditHelper.getOrNull(editor.editor)!!.makeCell(interval.getContentText(editor.editor.document), CellType.CODE, header)!!
      NotebookCellLinesDocumentUtils.replaceCell(editor.editor.document, NotebookCellLines.get(editor.editor), interval, text)
    }
  }
  println("converted cell ${interval.ordinal} to $newType" + (converter?.let { " by ${it.javaClass.simpleName}" } ?: ""))
  printCells(editor)
  if (options.undo) {
    println("undone: ${UndoManager.getInstance(project).undo()}")
    printCells(editor)
  }
}

private fun printCells(editor: NotebookEditor) = editor.notebook.computeCells().forEachIndexed { i, cell ->
  println("cell $i: ${cell.cellType}: ${cell.source.replace("\n", "\\n")} ${cell.metadata.json}")
}
