// Stand-in for the host IDE's API of package com.intellij.openapi.command, written from this project's calls.
package com.intellij.openapi.command

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

/** A command changes documents in one undoable step: the stand-in keeps the documents and notebook models as they were. */
class WriteCommandAction private constructor(private val project: Project) {
  private var name: String? = null

  fun withName(name: String?) = apply { this.name = name }

  fun <E : Throwable> run(action: () -> Unit) = runCommand(project, name, action)

  companion object {
    @JvmStatic fun writeCommandAction(project: Project) = WriteCommandAction(project)

    /** Runs [runnable] as one undoable command named [name]; commands of one [groupId] would merge into one undo step. */
    @JvmStatic fun runWriteCommandAction(project: Project?, name: String?, groupId: String?, runnable: Runnable, vararg files: PsiFile?) {
      // The groupId and files are ignored here.
      if (project == null) runnable.run() else runCommand(project, name) { runnable.run() }
    }

    internal fun <T> runCommand(project: Project, name: String?, action: () -> T): T {
      val documents = FileDocumentManager.getInstance().documents.entries.map { (file, document) ->
        Triple(document, document.text, BackedNotebookVirtualFile.takeIfBacked(file)?.notebookOrNull?.let { it to it.cells.map { c -> c.toJson().deepCopy() } })
      }
      return UndoManager.getInstance(project).inCommand(name, {
        for ((document, text, model) in documents) {
          document.setText(text)
          model?.let { (notebook, cells) -> notebook.cells.clear(); cells.forEach { notebook.cells.add(JupyterCell(it.deepCopy())) } }
        }
      }, action)
    }
  }
}

suspend fun <T> writeCommandAction(project: Project, name: String?, action: () -> T): T = WriteCommandAction.runCommand(project, name, action)
