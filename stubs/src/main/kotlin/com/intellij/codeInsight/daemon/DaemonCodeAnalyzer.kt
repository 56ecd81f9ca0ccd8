// Stand-in for the host IDE's API of package com.intellij.codeInsight.daemon, written from this project's calls.
package com.intellij.codeInsight.daemon

import com.intellij.openapi.project.Project

/** The stand-in runs no inspections of its own, so a restart has nothing to redo. */
class DaemonCodeAnalyzer {
  fun restart(reason: Any) {}

  companion object {
    private val instances = java.util.WeakHashMap<Project, DaemonCodeAnalyzer>()
    @JvmStatic @Synchronized fun getInstance(project: Project): DaemonCodeAnalyzer = instances.getOrPut(project) { DaemonCodeAnalyzer() }
  }
}
