// Stand-in for the host IDE's API of package com.jetbrains.python.packaging.management, written from this project's calls.
package com.jetbrains.python.packaging.management

import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk

/** The packages an interpreter has: asked from the interpreter itself (importlib.metadata). */
class PythonPackageManager private constructor(val sdk: Sdk) {
  fun isInstalled(name: String): Boolean = installed.getOrPut(sdk.homePath + " " + name) {
    val script = "import importlib.metadata, sys\ntry:\n  importlib.metadata.version(sys.argv[1]); print('yes')\nexcept Exception:\n  print('no')"
    val process = ProcessBuilder(sdk.homePath, "-c", script, name).redirectErrorStream(true).start()
    process.inputStream.bufferedReader().readText().trim() == "yes"
  }

  companion object {
    private val installed = java.util.concurrent.ConcurrentHashMap<String, Boolean>()

    @JvmStatic fun forSdk(project: Project, sdk: Sdk) = PythonPackageManager(sdk)
  }
}

fun PythonPackageManager.hasInstalledPackage(name: String): Boolean = isInstalled(name)
