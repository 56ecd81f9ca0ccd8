// Stand-in for the host IDE's API of package com.intellij.openapi.command.undo, written from this project's calls.
package com.intellij.openapi.command.undo

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.openapi.editor.Editor

/** Undo of notebook edits: each recorded edit keeps the document's text and the cells before it. */
object UndoManager {
  private class Step(val name: String, val editor: Editor, val notebook: JupyterNotebook, val text: String, val cells: List<ObjectNode>)

  private val steps = ArrayDeque<Step>()

  fun record(editor: Editor, notebook: JupyterNotebook, name: String) {
    steps.addLast(Step(name, editor, notebook, editor.document.text, notebook.cells.map { it.json.deepCopy() }))
  }

  /** Undoes the last edit; returns its name, or null if there is none. */
  fun undo(): String? {
    val step = steps.removeLastOrNull() ?: return null
    step.editor.document.setText(step.text)
    step.notebook.cells.clear()
    step.cells.forEach { step.notebook.cells.add(JupyterCell(it)) }
    return step.name
  }
}
