// Stand-in for the host IDE's API of package com.jetbrains.python.packaging.management.ui, written from this project's calls.
package com.jetbrains.python.packaging.management.ui

import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk

/** Installing packages: the stand-in's interpreter is the system's, where nothing can be installed; it says so. */
class PythonPackageManagerUI private constructor(val sdk: Sdk) {
  companion object {
    @JvmStatic fun forSdk(project: Project, sdk: Sdk) = PythonPackageManagerUI(sdk)
  }
}

fun PythonPackageManagerUI.installPackagesBackground(packages: List<String>) {
  println("notification: packages can't be installed into $sdk here: ${packages.joinToString(", ")}")
}
