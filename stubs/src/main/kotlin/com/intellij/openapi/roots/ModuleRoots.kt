// Stand-in for the host IDE's API of package com.intellij.openapi.roots, written from this project's calls.
package com.intellij.openapi.roots

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile

class ModuleRootManager private constructor(private val module: Module) {
  /** The module's one content root: the project folder. */
  val contentRoots: Array<VirtualFile> get() = listOfNotNull(LocalFileSystem.getInstance().findFileByPath(module.project.basePath.toString())).toTypedArray()

  companion object {
    @JvmStatic fun getInstance(module: Module) = ModuleRootManager(module)
  }
}

class ModuleRootEvent(val project: Project)

interface ModuleRootListener {
  fun rootsChanged(event: ModuleRootEvent) {}
}
