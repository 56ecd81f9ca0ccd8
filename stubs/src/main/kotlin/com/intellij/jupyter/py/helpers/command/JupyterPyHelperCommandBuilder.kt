// Stand-in for the host IDE's API of package com.intellij.jupyter.py.helpers.command, written from this project's calls.
package com.intellij.jupyter.py.helpers.command

import com.intellij.jupyter.py.debugger.JupyterDebugProcess
import com.intellij.openapi.project.Project
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile

object JupyterPyHelperCommandBuilder {
  fun buildInitializationCommand(project: Project, file: BackedNotebookVirtualFile?): String = JupyterDebugProcess.createHelpersCommand(project, file)
}
