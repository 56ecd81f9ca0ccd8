// Stand-in for the host IDE's API of package com.intellij.jupyter.core.jupyter.utils, written from this project's calls.
package com.intellij.jupyter.core.jupyter.utils

import com.intellij.openapi.project.Project
import java.nio.file.Path

object JupyterPathUtils {
  /** A path as the user reads it: relative to the project folder when inside it. */
  @JvmStatic fun getFileUserPresentableString(path: Path, project: Project): String {
    val abs = path.toAbsolutePath().normalize()
    return if (abs.startsWith(project.basePath)) project.basePath.relativize(abs).toString().ifEmpty { "." } else abs.toString()
  }
}
