package com.intellij.dataspell.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.modules
import com.intellij.openapi.projectRoots.ProjectJdkTable
import com.intellij.openapi.projectRoots.Sdk
import com.jetbrains.python.sdk.pythonSdk
import java.io.File
import java.nio.file.Path

/**
 * Sets up a Miniconda SDK from a conda installation already on this machine (CONDA_EXE, then the
 * usual install folders, then PATH) as the project's SDK; without one it says so.
 */
class DataSpellIdeFacadeImpl : DataSpellIdeFacade {
  override fun setUpMiniCondaSdkWithProgress(project: Project) {
    val home = System.getProperty("user.home")
    // The order sets priority: CONDA_EXE, then installs under the home folder, then system
    // folders, then each PATH entry.
    val candidates = listOfNotNull(System.getenv("CONDA_EXE")) +
                     listOf("miniconda3", "anaconda3", "miniforge3").map { "$home/$it/bin/conda" } +
                     listOf("/opt/conda/bin/conda", "/usr/local/miniconda3/bin/conda") +
                     System.getenv("PATH").orEmpty().split(File.pathSeparator).map { "$it/conda" }
    // The first executable file wins. Paths that do not exist fail canExecute and are skipped.
    val conda = candidates.map { File(it) }.firstOrNull { it.canExecute() }
    if (conda == null) {
      println("Miniconda SDK: no conda found on this machine; install Miniconda first")
      return
    }
    // The base interpreter is expected in the same folder as conda.
    val python = Path.of(conda.parentFile.path, "python").toFile()
    if (!python.canExecute()) {
      println("Miniconda SDK: conda at ${conda.path} has no base interpreter")
      return
    }
    // The base interpreter becomes a Python SDK in the SDK table (once) and the SDK of the project's module.
    val table = ProjectJdkTable.getInstance()
    // An SDK with the same home path is reused, so repeated calls add no duplicate.
    val sdk = table.allJdks.firstOrNull { it.homePath == python.path } ?: Sdk(python.path, "Miniconda (base)").also { table.addJdk(it) }
    // Only the first module gets the SDK. first() throws if the project has no modules.
    project.modules.first().pythonSdk = sdk
    println("Miniconda SDK: set up ${python.path} (conda at ${conda.path}) for ${project.name}")
  }
}
