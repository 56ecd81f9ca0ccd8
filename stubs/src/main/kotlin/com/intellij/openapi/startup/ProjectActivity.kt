// Stand-in for the host IDE's API of package com.intellij.openapi.startup, written from this project's calls.
package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

interface ProjectActivity {
  suspend fun execute(project: Project)
}
