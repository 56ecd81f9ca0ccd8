/*
 * A project-level service persisted in the workspace file, plus companion helpers that restart
 * analysis and check notebook server state. postChangeRestart is the shared hook run after a
 * setting changes: it restarts code analysis, then has the server support provider stop servers
 * and restart them where needed. isInJupyterNotebook gates on the file extension, the notebook
 * language, that language's settings and a running server, in that order.
 */
package com.intellij.dataspell.jupyter.lsp.settings

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.dataspell.jupyter.lsp.client.JupyterLspServerSupportProvider
import com.intellij.dataspell.jupyter.lsp.instances.JupyterLsp
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

@Service(Service.Level.PROJECT)
@State(name = "JupyterLspSettings", storages = [Storage("\$WORKSPACE_FILE\$")])
class JupyterLspSettings(project: Project) : SimplePersistentStateComponent<JupyterLspState>(JupyterLspState()) {
  companion object {
    fun postChangeRestart(project: Project) {
      // Re-highlighting is requested first, so open editors refresh once the servers come back
      // under the new settings.
      DaemonCodeAnalyzer.getInstance(project).restart("JupyterLspSettings")
      JupyterLspServerSupportProvider.stopAllAndRestartIfNeeded(project)
    }

    fun isInJupyterNotebook(project: Project, file: VirtualFile): Boolean {
      // The nullable-receiver equals returns false for files without an extension, so those are
      // rejected here.
      if (!file.extension.equals("ipynb", ignoreCase = true)) {
        return false
      }

      val lang = JupyterLsp.getNotebookLanguageFromVirtualFile(file) ?: return false
      val id = lang.id

      // Comparing with true rejects an unknown language id, missing language settings and a
      // disabled language alike.
      if (JupyterLspServerSupportProvider.findByLanguageId(id)?.languageSettings(project)?.isEnabled != true) {
        return false
      }

      // Only a language that is both enabled and has a running server counts as in a notebook.
      return JupyterLspServerSupportProvider.isRunning(project, id)
    }
  }
}

fun getJupyterLspSettings(project: Project): JupyterLspSettings = project.service()
