// Stand-in for the host IDE's API of package com.intellij.codeInsight.daemon, written from this project's calls.
package com.intellij.codeInsight.daemon

import com.intellij.openapi.project.Project

/** The stand-in runs no inspections of its own, so a restart only counts. */
class DaemonCodeAnalyzer {
  var restarts = 0
    private set

  fun restart(reason: Any) { restarts++ }

  companion object {
    private val instances = java.util.WeakHashMap<Project, DaemonCodeAnalyzer>()
    @JvmStatic @Synchronized fun getInstance(project: Project): DaemonCodeAnalyzer = instances.getOrPut(project) { DaemonCodeAnalyzer() }
  }
}
