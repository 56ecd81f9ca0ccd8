// Stand-in for the host IDE's API of package com.intellij.openapi.module, written from this project's calls.
package com.intellij.openapi.module

import com.intellij.openapi.project.Project

/** The stand-in's project has one module, named like the project, whose content root is the project folder. */
class Module(val project: Project, val name: String) {
  override fun toString() = name
}
