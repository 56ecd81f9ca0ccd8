/*
 * Tracks which notebooks send change events to one JupyterLsp instance, and restarts language
 * servers when a notebook's language differs from the instance's. Files are mapped to notebooks
 * through JupyterLsp, so files without a notebook are ignored. The add and remove methods keep
 * listener registration and the notebooks set in step, and dispose unregisters from all of them.
 */
package com.intellij.dataspell.jupyter.lsp.client

import com.intellij.dataspell.jupyter.lsp.instances.JupyterLsp
import com.intellij.jupyter.core.jupyter.nbformat.JupyterChangeListener
import com.intellij.jupyter.core.jupyter.nbformat.JupyterEvent
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.lsp.api.LspServerManager

class NotebookSubscriptions(
  val project: Project,
  val instance: JupyterLsp,
) : JupyterChangeListener {
  /**
   * Holds exactly the notebooks this object is registered on as a listener. Checking it first
   * means no notebook is ever registered twice.
   */
  val notebooks = mutableSetOf<JupyterNotebook>()

  fun fileNotebook(file: VirtualFile): JupyterNotebook? = JupyterLsp.getNotebookFromVirtualFile(file)

  fun addFile(file: VirtualFile) {
    val notebook = fileNotebook(file) ?: return
    addNotebook(notebook)
  }

  fun removeFile(file: VirtualFile) {
    val notebook = fileNotebook(file) ?: return
    removeNotebook(notebook)
  }

  fun addNotebook(notebook: JupyterNotebook) {
    if (notebook in notebooks) return

    notebook.listeners.changeListeners.addListener(this)
    notebooks.add(notebook)
  }

  fun removeNotebook(notebook: JupyterNotebook) {
    if (notebook !in notebooks) return

    notebook.listeners.changeListeners.removeListener(this)
    notebooks.remove(notebook)
  }

  fun dispose() {
    notebooks.forEach { notebook ->
      notebook.listeners.changeListeners.removeListener(this)
    }
    notebooks.clear()
  }

  override fun onEvent(event: JupyterEvent) {
    // On a language mismatch, the servers of both the notebook's provider and the instance's
    // provider are restarted. A language with no provider is skipped, and events in the same
    // language do nothing.
    if (event.notebook.language.id != instance.languageId) {
      resetLanguageSyntaxHighlighting()
      JupyterLspServerSupportProvider.findByLanguageId(event.notebook.language.id)?.let {
        LspServerManager.getInstance(project).stopAndRestartIfNeeded(it::class.java)
      }
      JupyterLspServerSupportProvider.findByLanguageId(instance.languageId)?.let {
        LspServerManager.getInstance(project).stopAndRestartIfNeeded(it::class.java)
      }
    }
  }

  fun resetLanguageSyntaxHighlighting() {
    // Currently a no-op.
  }

}
