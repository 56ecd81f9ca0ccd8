// Stand-in IDE launcher: the notebook editor's view of its cells (as `open` prints and paints it), `--run`, and the host's
// notebook HTML export (`export <notebook>`) and Data Wrangler opening (`dataWrangler <notebook> --cell N`).
package com.intellij.standin
import com.fasterxml.jackson.databind.JsonNode
import com.intellij.dataWrangler.DataWranglerSession
import com.intellij.dataWrangler.DataWranglerSessions
import com.intellij.dataWrangler.TransformationStepsManager
import com.intellij.dataWrangler.jupyterPython.actions.DataWranglerOpenActionExtension
import com.intellij.dataWrangler.jupyterPython.engine.JupyterPyDataWranglerNotebookContext
import com.intellij.dataWrangler.operations.TransformationStep
import com.intellij.jupyter.convert.ConversionMode
import com.intellij.jupyter.convert.JupyterNotebookCellHtmlRenderer
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.jupyter.editor.outputs.NotebookDisplayOutputDataKeyExtractor
import com.intellij.jupyter.core.jupyter.nbformat.DisplayDataContainer
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.notebooks.visualization.cellSelectionModel
import com.intellij.notebooks.visualization.outputs.NotebookOutputComponentFactory
import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKey
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.xml.util.XmlStringUtil
import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.nio.file.Files
import javax.swing.AbstractButton
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextArea
import javax.swing.SwingUtilities
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/** Selects cell [ordinal] of the editor (its selection model and its cell view). */
fun selectCell(editor: NotebookEditor, ordinal: Int) {
  val interval = NotebookCellLines.get(editor.editor).intervals.getOrNull(ordinal) ?: error("no cell $ordinal")
  editor.editor.cellSelectionModel?.selectSingleCell(interval)
  NotebookCellInlayManager.get(editor.editor)?.getCell(ordinal)?.isSelected?.set(true)
}

/** Each cell: its input (the component of the first input factory that supports it, else its text) and its outputs. */
fun notebookView(editor: NotebookEditor): JComponent {
  val view = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS); background = Color.WHITE }
  val manager = NotebookCellInlayManager.get(editor.editor)!!
  for (cell in manager.cells) {
    val panel = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS); border = BorderFactory.createTitledBorder("cell ${cell.interval.ordinal}") }
    panel.add(manager.input(cell)?.component ?: JTextArea(cell.interval.getContentText(editor.editor.document)))
    editor.notebook.getCellOrNull(cell.interval.ordinal)?.let { notebookCell ->
      val outputs = notebookCell.outputs?.outputs.orEmpty()
      outputs.forEachIndexed { i, output -> panel.add(outputComponent(editor, cell.interval.ordinal, output.json.get("data"), output.json.get("execution_count")?.asInt(), i == outputs.lastIndex) ?: JLabel(output.textForCopy)) }
    }
    view.add(panel)
  }
  return view
}

/** A display output's component: the first extractor that gives a key, and the factory of that key. */
private fun outputComponent(editor: NotebookEditor, ordinal: Int, data: JsonNode?, count: Int?, last: Boolean): JComponent? {
  data ?: return null
  val pointer = NotebookIntervalPointerFactory.get(editor.editor).create(NotebookCellLines.get(editor.editor).intervals[ordinal])
  val key = NotebookDisplayOutputDataKeyExtractor.EP_NAME.extensionList.firstNotNullOfOrNull {
    it.extractKey(editor.editor, BackedNotebookVirtualFile.takeIfBacked(editor.file), DisplayDataContainer(data), count, pointer, last)
  } ?: return null
  @Suppress("UNCHECKED_CAST")
  val factory = NotebookOutputComponentFactory.EP_NAME.extensionList.firstOrNull { it.getOutputDataKeyClass().isInstance(key) }
    as NotebookOutputComponentFactory<JComponent, NotebookOutputDataKey>? ?: return null
  return factory.createComponent(editor.editor, key).component
}

/** `--run`: runs the code cells up to cell --cell first, as a new start of the launcher has an empty kernel. */
fun StandInIde.runCellsAbove(editor: NotebookEditor) {
  val manager = JupyterExecutionManager.getInstance(project, BackedNotebookVirtualFile.takeIfBacked(editor.file)!!)
  val intervals = NotebookCellLines.get(editor.editor).intervals
  runBlocking {
    for (interval in intervals.take((options.cell ?: intervals.size) + 1).filter { it.header.isEmpty() }) {
      val result = manager.executeCell(NotebookIntervalPointerFactory.get(editor.editor).create(interval)) ?: continue
      println("cell ${interval.ordinal}: $result")
    }
  }
}

/** The host's notebook HTML export: each cell by the first renderer applicable to it, else its source and outputs as text. */
fun StandInIde.exportCommand(path: String) {
  val editor = editors[open(path)] ?: error("not a notebook: $path")
  val html = StringBuilder("<html><body>\n")
  for (cell in editor.notebook.computeCells()) {
    val renderer = JupyterNotebookCellHtmlRenderer.EP_NAME.extensionList.firstOrNull { it.isApplicable(cell) }
    html.append(renderer?.let { runBlocking { it.renderCell(project, editor.notebook, cell, ConversionMode.EntireNotebook) } }
                ?: ("<div class=\"cell\"><pre>${XmlStringUtil.escapeString(cell.source)}</pre>" +
                    cell.outputs?.outputs.orEmpty().joinToString("") { "<pre>${XmlStringUtil.escapeString(it.textForCopy)}</pre>" } + "</div>"))
    html.append("\n")
  }
  val out = editor.file.toNioPath().resolveSibling(editor.file.nameWithoutExtension + ".html")
  Files.writeString(out, html.append("</body></html>\n"))
  println("file written: $out")
}

/**
 * The host's "Open in Data Wrangler" on cell --cell: the registered open extensions are asked first; else a session opens
 * on the DataFrame the first `--input` names, with a step for each further `--input` ("drop columns=a,b", "fillna column=a value=0").
 */
fun StandInIde.dataWranglerCommand(path: String) {
  val file = open(path)
  val handled = runBlocking { DataWranglerOpenActionExtension.EP_NAME.extensionList.any { it.open(actionContext(file)) } }
  if (handled) return
  val variable = UserInput.ask("DataFrame to open in Data Wrangler") ?: return
  val steps = generateSequence { UserInput.answers.removeFirstOrNull() }.map { step ->
    TransformationStep<Any, Any>(step.substringBefore(" "), step.substringAfter(" ", "").split(" ").filter { it.isNotEmpty() }
      .associate { it.substringBefore("=") to it.substringAfter("=") })
  }.toList()
  val editor = editors[file]?.editor
  DataWranglerSessions.getInstance(project).open(DataWranglerSession(JupyterPyDataWranglerNotebookContext(editor, file.name, variable, emptyList(), emptyList()),
    TransformationStepsManager(listOf(TransformationStep<Any, Any>("load", mapOf("variable" to variable))) + steps)))
}

/** `--then <text>` that is no action id: clicks the button with that text in [root] (the selected editor); false when there is none. */
fun StandInIde.clickButton(text: String, root: Component? = FileEditorManager.getInstance(project).selectedEditor?.getComponent()): Boolean {
  root ?: return false
  val button = generateSequence(listOf<Component>(root)) { level -> level.flatMap { (it as? Container)?.components?.toList().orEmpty() }.ifEmpty { null } }
    .flatten().filterIsInstance<AbstractButton>().firstOrNull { it.text == text } ?: return false
  println("clicked: $text")
  // What the click starts in the project's service scope (a toolbar link's work) is waited for too.
  val services = project.serviceScope.coroutineContext[Job]!!
  val before = services.children.toSet()
  SwingUtilities.invokeAndWait { button.doClick() }
  runBlocking { withTimeoutOrNull(60_000) { services.children.filter { it !in before }.forEach { it.join() } } }
  ApplicationManager.getApplication().waitForBackgroundWork()
  return true
}
