// Stand-in for the host IDE's API of package com.intellij.openapi.actionSystem, written from this project's calls.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Component
import java.awt.event.InputEvent
import javax.swing.Icon

enum class ActionUpdateThread { BGT, EDT }

class Presentation(var text: String? = null) {
  var isEnabled = true
  var isVisible = true
  var icon: Icon? = null
  var isEnabledAndVisible: Boolean
    get() = isEnabled && isVisible
    set(value) { isEnabled = value; isVisible = value }

  /** The host's Java bean is called both ways (property and setter). */
  @JvmName("enable") fun setEnabled(enabled: Boolean) { isEnabled = enabled }
  fun clone() = Presentation(text).also { it.isEnabled = isEnabled; it.isVisible = isVisible; it.icon = icon }
}

class DataKey<T>(val name: String) {
  @Suppress("UNCHECKED_CAST")
  fun getData(context: DataContext): T? = context.getData(this)

  companion object {
    private val keys = linkedMapOf<String, DataKey<*>>()
    @Suppress("UNCHECKED_CAST")
    @JvmStatic @Synchronized fun <T> create(name: String): DataKey<T> = keys.getOrPut(name) { DataKey<T>(name) } as DataKey<T>
  }
}

fun interface DataContext {
  fun getData(dataId: String): Any?

  @Suppress("UNCHECKED_CAST")
  fun <T> getData(key: DataKey<T>): T? = getData(key.name) as T?
}

object CommonDataKeys {
  @JvmField val PROJECT: DataKey<Project> = DataKey.create("project")
  @JvmField val VIRTUAL_FILE: DataKey<VirtualFile> = DataKey.create("virtualFile")
}

object PlatformDataKeys {
  @JvmField val VIRTUAL_FILE: DataKey<VirtualFile> = CommonDataKeys.VIRTUAL_FILE
  @JvmField val CONTEXT_COMPONENT: DataKey<Component> = DataKey.create("contextComponent")
}

class AnActionEvent(val dataContext: DataContext, val presentation: Presentation, val place: String = "", val inputEvent: InputEvent? = null) {
  val project: Project? get() = getData(CommonDataKeys.PROJECT)
  fun <T> getData(key: DataKey<T>): T? = dataContext.getData(key)
}

abstract class AnAction(text: String? = null) {
  val templatePresentation = Presentation(text)
  open fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
  open fun update(e: AnActionEvent) {}
  abstract fun actionPerformed(e: AnActionEvent)
}

/** Actions by id: those plugin.xml declares (made on first use) and those registered or replaced at run time. */
class ActionManager {
  private val factories = linkedMapOf<String, () -> AnAction>()
  private val actions = linkedMapOf<String, AnAction>()

  @Synchronized fun register(id: String, factory: () -> AnAction) { factories[id] = factory }
  @Synchronized fun getAction(id: String): AnAction? = actions[id] ?: factories[id]?.invoke()?.also { actions[id] = it }
  @Synchronized fun replaceAction(id: String, newAction: AnAction) { actions[id] = newAction }
  @Synchronized fun clear() { factories.clear(); actions.clear() }

  companion object {
    private val instance = ActionManager()
    @JvmStatic fun getInstance() = instance
  }
}
