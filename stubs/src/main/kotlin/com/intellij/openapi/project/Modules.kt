// Stand-in for the host IDE's API of package com.intellij.openapi.project (modules, open projects, listeners),
// written from this project's calls.
package com.intellij.openapi.project

import com.intellij.openapi.module.Module
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.util.Function
import java.util.WeakHashMap

private val projectModules = WeakHashMap<Project, Array<Module>>()

/**
 * Every project gets one module named like the project, kept per project; the IDE's
 * Project.modules reads the project's modules from ModuleManager instead.
 */
val Project.modules: Array<Module> get() = synchronized(projectModules) { projectModules.getOrPut(this) { arrayOf(Module(this, name)) } }

val Module.rootManager: ModuleRootManager get() = ModuleRootManager.getInstance(this)

class ProjectManager private constructor() {
  val open = mutableListOf<Project>()
  val openProjects: Array<Project> get() = synchronized(open) { open.toTypedArray() }

  companion object {
    private val instance = ProjectManager()
    @JvmStatic fun getInstance() = instance
  }
}

interface ProjectManagerListener {
  fun projectOpened(project: Project) {}
}

interface ProjectCloseListener {
  fun projectClosed(project: Project) {}
}

interface ModuleListener {
  fun modulesAdded(project: Project, modules: List<Module>) {}
  fun moduleRemoved(project: Project, module: Module) {}
  fun modulesRenamed(project: Project, modules: List<Module>, oldNameProvider: Function<in Module, String>) {}
}
