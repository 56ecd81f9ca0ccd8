// Stand-in for the host IDE's API of package com.intellij.psi.search, written from this project's calls.
package com.intellij.psi.search

import com.intellij.openapi.project.Project

open class SearchScope

/** The stand-in's one scope: the project's files. */
class GlobalSearchScope private constructor(val project: Project) : SearchScope() {
  companion object {
    @JvmStatic fun projectScope(project: Project) = GlobalSearchScope(project)
  }
}
