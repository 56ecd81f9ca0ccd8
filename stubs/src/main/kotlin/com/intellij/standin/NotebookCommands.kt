// Stand-in IDE launcher: the notebook commands (run).
package com.intellij.standin

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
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
  runBlocking {
    for (interval in targets) {
      val result = manager.executeCell(NotebookIntervalPointerFactory.get(editor.editor).create(interval)) ?: continue
      println("cell ${interval.ordinal}: $result")
      printOutputs(editor.notebook.getCell(interval.ordinal))
      (result as? JupyterTaskExecutorResult.Failed)?.message?.let { println("  failed: $it") }
    }
  }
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
