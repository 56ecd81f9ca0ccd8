// Stand-in for the host IDE's API of package com.intellij.openapi.actionSystem, written from this project's calls.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Component
import java.awt.Point
import java.awt.event.InputEvent
import java.util.concurrent.ConcurrentHashMap
import javax.swing.Icon

enum class ActionUpdateThread { BGT, EDT }

enum class ActionUiKind { NONE }

/** A typed name under which a data context holds a value. One instance per name. */
class DataKey<T> private constructor(val name: String) {
  fun getData(dataContext: DataContext): T? = dataContext.getData(this)

  override fun toString() = name

  companion object {
    private val keys = ConcurrentHashMap<String, DataKey<*>>()

    @Suppress("UNCHECKED_CAST")
    @JvmStatic fun <T> create(name: String): DataKey<T> = keys.getOrPut(name) { DataKey<T>(name) } as DataKey<T>
  }
}

interface DataContext {
  fun <T> getData(key: DataKey<T>): T?

  companion object {
    @JvmField val EMPTY_CONTEXT: DataContext = SnapshotDataContext(emptyMap(), null)
  }
}

/** Values collected from providers, looked up by key name, then in the parent context. */
class SnapshotDataContext(val values: Map<String, Any?>, private val parent: DataContext?) : DataContext {
  @Suppress("UNCHECKED_CAST")
  override fun <T> getData(key: DataKey<T>): T? = if (key.name in values) values[key.name] as T? else parent?.getData(key)
}

interface DataSink {
  operator fun <T : Any> set(key: DataKey<T>, data: T?)
  fun <T : Any> setNull(key: DataKey<T>)
}

fun interface UiDataProvider {
  fun uiDataSnapshot(sink: DataSink)

  companion object {
    /** Runs the provider into a fresh map of key name to value. */
    fun collect(provider: UiDataProvider, into: MutableMap<String, Any?> = linkedMapOf()): MutableMap<String, Any?> {
      provider.uiDataSnapshot(object : DataSink {
        override fun <T : Any> set(key: DataKey<T>, data: T?) { if (data != null) into.putIfAbsent(key.name, data) }
        override fun <T : Any> setNull(key: DataKey<T>) { into.putIfAbsent(key.name, null) }
      })
      return into
    }
  }
}

object CustomizedDataContext {
  @JvmStatic fun withSnapshot(parent: DataContext, provider: UiDataProvider): DataContext =
    SnapshotDataContext(UiDataProvider.collect(provider), parent)
}

object CommonDataKeys {
  @JvmField val PROJECT: DataKey<Project> = DataKey.create("project")
  @JvmField val VIRTUAL_FILE: DataKey<VirtualFile> = DataKey.create("virtualFile")
  @JvmField val EDITOR: DataKey<Editor> = DataKey.create("editor")
  @JvmField val HOST_EDITOR: DataKey<Editor> = DataKey.create("host.editor")
}

object PlatformCoreDataKeys {
  @JvmField val CONTEXT_COMPONENT: DataKey<Component> = DataKey.create("contextComponent")
}

object PlatformDataKeys {
  @JvmField val PROJECT = CommonDataKeys.PROJECT
  @JvmField val VIRTUAL_FILE: DataKey<VirtualFile> = CommonDataKeys.VIRTUAL_FILE
  @JvmField val CONTEXT_COMPONENT: DataKey<Component> = PlatformCoreDataKeys.CONTEXT_COMPONENT
  @JvmField val CONTEXT_MENU_POINT: DataKey<Point> = DataKey.create("contextMenuPoint")
  @JvmField val SELECTED_ITEM: DataKey<Any> = DataKey.create("selectedItem")
  @JvmField val SELECTED_ITEMS: DataKey<Array<Any>> = DataKey.create("selectedItems")
  @JvmField val DELETE_ELEMENT_PROVIDER: DataKey<com.intellij.ide.DeleteProvider> = DataKey.create("deleteElementProvider")
}

/** What an action shows: text, icon and whether it is enabled and visible. */
class Presentation(var text: String? = null) {
  var description: String? = null
  var icon: Icon? = null
  var isEnabled = true
  var isVisible = true
  /** Whether clicking a popup group performs it, rather than opening its popup. */
  var isPerformGroup = true
  var isEnabledAndVisible: Boolean
    get() = isEnabled && isVisible
    set(value) { isEnabled = value; isVisible = value }
  private val clientProperties = linkedMapOf<Any, Any?>()

  /** The host's Java bean is called both ways (property and setter). */
  @JvmName("enable") fun setEnabled(enabled: Boolean) { isEnabled = enabled }
  @JvmName("show") fun setVisible(visible: Boolean) { isVisible = visible }
  @JvmName("enableAndShow") fun setEnabledAndVisible(enabled: Boolean) { isEnabledAndVisible = enabled }
  fun getClientProperty(key: Any): Any? = clientProperties[key]
  fun putClientProperty(key: Any, value: Any?) { clientProperties[key] = value }

  fun clone(): Presentation = Presentation(text).also {
    it.description = description; it.icon = icon; it.isEnabled = isEnabled; it.isVisible = isVisible; it.isPerformGroup = isPerformGroup
    it.clientProperties.putAll(clientProperties)
  }
}

abstract class AnAction(text: String? = null, description: String? = null, icon: Icon? = null) {
  val templatePresentation = Presentation(text).also { it.description = description; it.icon = icon }
  val templateText: String? get() = templatePresentation.text

  open fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
  open fun update(e: AnActionEvent) {}
  abstract fun actionPerformed(e: AnActionEvent)

  companion object {
    @JvmField val EMPTY_ARRAY: Array<AnAction> = emptyArray()
  }
}

class AnActionEvent(val dataContext: DataContext, val presentation: Presentation, val place: String, val inputEvent: InputEvent? = null) {
  val project: Project? get() = getData(CommonDataKeys.PROJECT)
  /** The scope of the action's coroutines. */
  val coroutineScope: CoroutineScope get() = ApplicationManager.getApplication().coroutineScope

  fun <T> getData(key: DataKey<T>): T? = dataContext.getData(key)

  companion object {
    @JvmStatic fun createEvent(dataContext: DataContext, presentation: Presentation?, place: String, uiKind: ActionUiKind, event: InputEvent?) =
      AnActionEvent(dataContext, presentation ?: Presentation(), place, event)

    @JvmStatic fun createEvent(action: AnAction, dataContext: DataContext, presentation: Presentation?, place: String, uiKind: ActionUiKind, event: InputEvent?) =
      AnActionEvent(dataContext, presentation ?: action.templatePresentation.clone(), place, event)
  }
}

abstract class ActionGroup(text: String? = null, popup: Boolean = false) : AnAction(text) {
  var isPopup = popup

  constructor(text: String?, description: String?, icon: Icon?) : this(text) {
    templatePresentation.description = description
    templatePresentation.icon = icon
  }

  abstract fun getChildren(e: AnActionEvent?): Array<AnAction>

  override fun actionPerformed(e: AnActionEvent) {}

  companion object {
    @JvmField val EMPTY_ARRAY: Array<AnAction> = emptyArray()
  }
}

open class DefaultActionGroup(text: String? = null, popup: Boolean = false) : ActionGroup(text, popup) {
  private val children = mutableListOf<AnAction>()

  constructor(actions: List<AnAction>) : this() { children.addAll(actions) }

  fun add(action: AnAction) { children.add(action) }
  fun addSeparator() { children.add(Separator.getInstance()) }
  override fun getChildren(e: AnActionEvent?): Array<AnAction> = children.toTypedArray()
}

class Separator(text: String? = null) : AnAction(text) {
  override fun actionPerformed(e: AnActionEvent) {}

  companion object {
    private val instance = Separator()
    @JvmStatic fun getInstance() = instance
    @JvmStatic fun create(text: String? = null) = if (text == null) instance else Separator(text)
  }
}

/** The actions and groups that plugin.xml registers, by id. */
class ActionManager {
  private val actions = linkedMapOf<String, AnAction>()

  fun registerAction(id: String, action: AnAction) { actions[id] = action }
  fun replaceAction(id: String, newAction: AnAction) { actions[id] = newAction }
  fun getAction(id: String): AnAction? = actions[id]
  fun getId(action: AnAction): String? = actions.entries.firstOrNull { it.value === action }?.key
  fun getActionIds(): List<String> = actions.keys.toList()
  fun clear() = actions.clear()
  fun createActionToolbar(place: String, group: ActionGroup, horizontal: Boolean): ActionToolbar = ActionToolbar(place, group)

  companion object {
    private val instance = ActionManager()
    @JvmStatic fun getInstance() = instance
  }
}
