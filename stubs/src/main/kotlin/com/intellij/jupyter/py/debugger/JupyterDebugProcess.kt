// Stand-in for the host IDE's API of package com.intellij.jupyter.py.debugger, written from this project's calls.
package com.intellij.jupyter.py.debugger

import com.intellij.openapi.project.Project
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import java.nio.file.Files
import java.nio.file.Path

object JupyterDebugProcess {
  /** The kernel helper module pydev_jupyter_vars, unpacked once per run. */
  val helpersDir: Path by lazy {
    Files.createTempDirectory("pydev-helpers").also { dir ->
      dir.toFile().deleteOnExit()
      JupyterDebugProcess::class.java.getResourceAsStream("/pydev/pydev_jupyter_vars.py")!!.use { Files.copy(it, dir.resolve("pydev_jupyter_vars.py")) }
      dir.resolve("pydev_jupyter_vars.py").toFile().deleteOnExit()
    }
  }

  /** Code that puts the helpers on the kernel's module path. */
  fun createHelpersCommand(project: Project, file: BackedNotebookVirtualFile?): String =
    "import sys\nif '$helpersDir' not in sys.path: sys.path.insert(0, '$helpersDir')"
}
