// Stand-in IDE launcher: the notebook editor's view of its cells, as `open` prints and paints it.
package com.intellij.standin

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.editor.outputs.NotebookDisplayOutputDataKeyExtractor
import com.intellij.jupyter.core.jupyter.nbformat.DisplayDataContainer
import com.intellij.notebooks.visualization.EditorCellInputFactory
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.notebooks.visualization.cellSelectionModel
import com.intellij.notebooks.visualization.outputs.NotebookOutputComponentFactory
import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKey
import java.awt.Color
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextArea

/** Selects cell [ordinal] of the editor (its selection model and its cell view). */
fun selectCell(editor: NotebookEditor, ordinal: Int) {
  val interval = com.intellij.notebooks.visualization.NotebookCellLines.get(editor.editor).intervals.getOrNull(ordinal) ?: error("no cell $ordinal")
  editor.editor.cellSelectionModel?.selectSingleCell(interval)
  NotebookCellInlayManager.get(editor.editor)?.getCell(ordinal)?.isSelected?.set(true)
}

/** Each cell: its input (the component of the first input factory that supports it, else its text) and its outputs. */
fun notebookView(editor: NotebookEditor): JComponent {
  val view = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS); background = Color.WHITE }
  val cells = NotebookCellInlayManager.get(editor.editor)!!.cells
  for (cell in cells) {
    val panel = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS); border = BorderFactory.createTitledBorder("cell ${cell.interval.ordinal}") }
    val factory = EditorCellInputFactory.EP_NAME.extensionList.firstOrNull { it.supports(cell) }
    panel.add(factory?.createComponent(cell)?.component ?: JTextArea(cell.interval.getContentText(editor.editor.document)))
    editor.notebook.getCellOrNull(cell.interval.ordinal)?.let { notebookCell ->
      val outputs = notebookCell.outputs?.outputs.orEmpty()
      outputs.forEachIndexed { i, output -> panel.add(outputComponent(editor, cell.interval.ordinal, output.json.get("data"), output.json.get("execution_count")?.asInt(), i == outputs.lastIndex) ?: JLabel(output.textForCopy)) }
    }
    view.add(panel)
  }
  return view
}

/** A display output's component: the first extractor that gives a key, and the factory of that key. */
private fun outputComponent(editor: NotebookEditor, ordinal: Int, data: com.fasterxml.jackson.databind.JsonNode?, count: Int?, last: Boolean): JComponent? {
  data ?: return null
  val pointer = NotebookIntervalPointerFactory.get(editor.editor).create(com.intellij.notebooks.visualization.NotebookCellLines.get(editor.editor).intervals[ordinal])
  val key = NotebookDisplayOutputDataKeyExtractor.EP_NAME.extensionList.firstNotNullOfOrNull {
    it.extractKey(editor.editor, BackedNotebookVirtualFile.takeIfBacked(editor.file), DisplayDataContainer(data), count, pointer, last)
  } ?: return null
  @Suppress("UNCHECKED_CAST")
  val factory = NotebookOutputComponentFactory.EP_NAME.extensionList.firstOrNull { it.getOutputDataKeyClass().isInstance(key) }
    as NotebookOutputComponentFactory<JComponent, NotebookOutputDataKey>? ?: return null
  return factory.createComponent(editor.editor, key).component
}
