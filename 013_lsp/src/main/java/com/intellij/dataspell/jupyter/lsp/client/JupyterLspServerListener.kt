/*
 * When the server stops, normally or not, releases the notebook subscriptions and then the shared
 * file system.
 */
package com.intellij.dataspell.jupyter.lsp.client

import com.intellij.platform.lsp.api.LspServerListener

class JupyterLspServerListener(
  private val subscriptions: NotebookSubscriptions,
  private val vfs: LspFileSystem
) : LspServerListener {
  override fun serverStopped(shutdownNormally: Boolean) {
    subscriptions.dispose()
    vfs.dispose()
  }
}
