// Stand-in for the host IDE's API of package com.intellij.openapi.wm, written from this project's calls.
package com.intellij.openapi.wm

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.extensions.ExtensionsArea
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.content.ContentManager

interface ToolWindowFactory {
  fun createToolWindowContent(project: Project, toolWindow: ToolWindow)
}

/** A tool window registered in plugin.xml; its content is built by its factory when first shown. */
class ToolWindow(val id: String, val project: Project, private val factoryClass: String) {
  val disposable: Disposable = Disposer.newDisposable()
  val contentManager = ContentManager()
  var titleActions: List<AnAction> = emptyList()
    private set
  var isVisible = false
    private set
  private var created = false

  fun setTitleActions(actions: List<AnAction?>) { titleActions = actions.filterNotNull() }

  /** Builds the content through the factory (once) and marks the window shown. */
  fun show() {
    if (!created) {
      created = true
      val factory = Class.forName(factoryClass).getDeclaredConstructor().apply { isAccessible = true }.newInstance() as ToolWindowFactory
      factory.createToolWindowContent(project, this)
    }
    isVisible = true
    println("tool window shown: $id")
  }
}

@Service(Service.Level.PROJECT)
class ToolWindowManager(private val project: Project) {
  private val windows = linkedMapOf<String, ToolWindow>()

  @Synchronized
  fun getToolWindow(id: String): ToolWindow? = windows[id] ?: ExtensionsArea.beans("com.intellij.toolWindow").firstOrNull { it.attributes["id"] == id }
    ?.let { ToolWindow(id, project, it.attributes.getValue("factoryClass")) }?.also { windows[id] = it }

  companion object {
    @JvmStatic fun getInstance(project: Project): ToolWindowManager = project.service()
  }
}
