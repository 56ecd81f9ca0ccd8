// Stand-in for the host IDE's API of package com.intellij.openapi.startup, written from this project's calls.
package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

/** Runs once the project is open (plugin.xml `postStartupActivity`). */
interface ProjectActivity {
  suspend fun execute(project: Project)
}
