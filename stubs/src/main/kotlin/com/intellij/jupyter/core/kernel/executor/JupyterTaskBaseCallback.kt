// Stand-in for the host IDE's API of package com.intellij.jupyter.core.kernel.executor, written from this project's calls.
package com.intellij.jupyter.core.kernel.executor

import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterStatusMessage

/** Hears a kernel request's outputs, then its status. */
abstract class JupyterTaskBaseCallback {
  open fun onUpdateOutput(message: JupyterMessage) {}
  open fun onStatus(message: JupyterStatusMessage) {}
}
