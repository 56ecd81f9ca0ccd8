// Stand-in for the host IDE's API of package com.intellij.lang.refactoring, written from this project's calls.
package com.intellij.lang.refactoring

import com.intellij.openapi.project.Project

interface NamesValidator {
  fun isKeyword(name: String, project: Project?): Boolean
  fun isIdentifier(name: String, project: Project?): Boolean
}
