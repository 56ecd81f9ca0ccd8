// Stand-in for the host IDE's API of package com.intellij.jupyter.core.jupyter.editor.outputs, written from this project's calls.
package com.intellij.jupyter.core.jupyter.editor.outputs

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.nbformat.DisplayDataContainer
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKey
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import javax.swing.JLabel

interface HasExecutionCount : NotebookOutputDataKey {
  val executionCount: Int?
}

/** The label "[n]" of an output's execution count. */
fun createExecutionCountHolder(key: HasExecutionCount): JLabel = JLabel().also { key.updateExecutionCountHolder(it) }

fun HasExecutionCount.updateExecutionCountHolder(holder: JLabel?) {
  holder?.text = executionCount?.let { "[$it]" } ?: ""
}

/** Turns the data of a display output of a cell into the key of the component that shows it; null leaves it to others. */
interface NotebookDisplayOutputDataKeyExtractor {
  fun extractKey(editor: Editor, file: BackedNotebookVirtualFile?, data: DisplayDataContainer, executionCount: Int?,
                 cellPointer: NotebookIntervalPointer, isLastForCell: Boolean): NotebookOutputDataKey?

  companion object {
    val EP_NAME = ExtensionPointName<NotebookDisplayOutputDataKeyExtractor>("com.intellij.jupyter.displayOutputDataKeyExtractor")
  }
}
