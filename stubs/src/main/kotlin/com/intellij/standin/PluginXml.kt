// Stand-in for the host IDE's plug-in loading: reads META-INF/plugin.xml from the class path and registers what it declares.
package com.intellij.standin

import com.intellij.database.run.actions.ShowGridChartAction
import com.intellij.notification.NotificationGroup
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.notification.NotificationGroupManager
import com.intellij.openapi.extensions.ExtensionBean
import com.intellij.openapi.extensions.ExtensionsArea
import org.w3c.dom.Element
import java.util.ResourceBundle
import javax.xml.parsers.DocumentBuilderFactory

class ActionEntry(val id: String, val text: String?, val isGroup: Boolean)

/** A listener class of an application or project message bus topic (an interface name). */
class ListenerEntry(val topic: String, val className: String, val isProject: Boolean)

class PluginDescriptor {
  val projectServices = linkedSetOf<String>()
  /** Project services registered under an interface: interface name to implementation name. */
  val serviceImplementations = linkedMapOf<String, String>()
  val actions = mutableListOf<ActionEntry>()
  val registryKeys = linkedMapOf<String, String>()
  val listeners = mutableListOf<ListenerEntry>()

  companion object {
    private val IMPLEMENTATION = listOf("implementation", "implementationClass", "instance", "serviceImplementation", "factoryClass")

    /** Reads every plugin.xml on the class path and registers its declarations. */
    fun load(loader: ClassLoader = PluginDescriptor::class.java.classLoader): PluginDescriptor {
      ExtensionsArea.clear()
      NotificationGroupManager.getInstance().groups.clear()
      ActionManager.getInstance().clear()
      HostActions.register(ActionManager.getInstance())
      ActionManager.getInstance().registerAction(ShowGridChartAction.ID, ShowGridChartAction())
      val result = PluginDescriptor()
      for (url in loader.getResources("META-INF/plugin.xml")) {
        val root = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }.documentElement
        for (extensions in root.children("extensions")) {
          val ns = extensions.getAttribute("defaultNs").ifEmpty { "com.intellij" }
          for (ext in extensions.children()) result.register(ns, ext, loader)
        }
        for (actions in root.children("actions")) {
          // Only the resource-bundle attribute of the <actions> element is used here. The platform
          // falls back to the plugin's top-level <resource-bundle> element when this attribute is
          // absent.
          result.bundle = actions.getAttribute("resource-bundle").ifEmpty { null }?.let { ResourceBundle.getBundle(it, java.util.Locale.ROOT, loader) }
          result.readActions(actions, null, loader)
        }
        for (kind in listOf("applicationListeners", "projectListeners")) for (group in root.children(kind)) for (l in group.children("listener")) {
          result.listeners.add(ListenerEntry(l.getAttribute("topic"), l.getAttribute("class"), kind == "projectListeners"))
        }
      }
      result.groupAdditions.forEach { it() }
      return result
    }

    private fun Element.children(name: String? = null): List<Element> {
      val nodes = childNodes
      return (0 until nodes.length).map { nodes.item(it) }.filterIsInstance<Element>().filter { name == null || it.tagName == name }
    }
  }

  private fun register(ns: String, ext: Element, loader: ClassLoader) {
    val attributes = (0 until ext.attributes.length).associate { ext.attributes.item(it).nodeName to ext.attributes.item(it).nodeValue }
    when (ext.tagName) {
      "notificationGroup" -> NotificationGroupManager.getInstance().groups[attributes.getValue("id")] =
        NotificationGroup(attributes.getValue("id"))
      "projectService" -> {
        // The serviceImplementation attribute is always the one taken here. When they are given,
        // the platform uses testServiceImplementation in unit-test mode and headlessImplementation
        // in headless mode instead.
        projectServices.add(attributes.getValue("serviceImplementation"))
        attributes["serviceInterface"]?.let { serviceImplementations[it] = attributes.getValue("serviceImplementation") }
      }
      "applicationService" -> ApplicationManager.getApplication().serviceImplementations[attributes["serviceInterface"] ?: attributes.getValue("serviceImplementation")] =
        attributes.getValue("serviceImplementation")
      "registryKey" -> registryKeys[attributes.getValue("key")] = attributes["defaultValue"] ?: ""
      else -> {
        val className = IMPLEMENTATION.firstNotNullOfOrNull { attributes[it] }
        ExtensionsArea.register("$ns.${ext.tagName}", ExtensionBean(attributes) {
          val cls = loader.loadClass(className ?: error("no implementation class in <${ext.tagName}>"))
          runCatching { cls.getField("INSTANCE").get(null) }.getOrNull()
            ?: try { cls.getDeclaredConstructor().apply { isAccessible = true }.newInstance() } catch (e: java.lang.reflect.InvocationTargetException) { throw e.cause ?: e }
        })
      }
    }
  }

  private val groupAdditions = mutableListOf<() -> Unit>()
  /** The <actions> element's resource-bundle: an action with no text attribute takes "action.<id>.text" (a group "group.<id>.text") from it. */
  private var bundle: ResourceBundle? = null

  /** Registers each action and group in the ActionManager (text from the xml overrides the class's) and fills the groups. */
  private fun readActions(element: Element, parent: DefaultActionGroup?, loader: ClassLoader) {
    val manager = ActionManager.getInstance()
    for (child in element.children()) {
      val id = child.getAttribute("id")
      val key = "${if (child.tagName == "group") "group" else "action"}.$id.text"
      val text = child.getAttribute("text").ifEmpty { null } ?: bundle?.takeIf { it.containsKey(key) }?.getString(key)
      when (child.tagName) {
        "action", "group" -> {
          val isGroup = child.tagName == "group"
          val className = child.getAttribute("class").ifEmpty { null }
          val action = if (className == null) DefaultActionGroup(text, child.getAttribute("popup") == "true") else
            loader.loadClass(className).getDeclaredConstructor().apply { isAccessible = true }.newInstance() as AnAction
          if (text != null) action.templatePresentation.text = text
          if (action is ActionGroup && child.getAttribute("popup") == "true") action.isPopup = true
          // The description comes only from the attribute here. When the attribute is missing, the
          // platform falls back to the key action.<id>.description (group.<id>.description for a
          // group) in the resource bundle.
          child.getAttribute("description").ifEmpty { null }?.let { action.templatePresentation.description = it }
          actions.add(ActionEntry(id, action.templatePresentation.text, isGroup))
          manager.registerAction(id, action)
          parent?.add(action)
          // Only group-id is read from add-to-group, so the action is appended at the end of that
          // group. The platform also honours the anchor and relative-to-action attributes to place
          // it first, last, before or after another action.
          for (add in child.children("add-to-group")) groupAdditions.add {
            (manager.getAction(add.getAttribute("group-id")) as? DefaultActionGroup)?.add(action)
          }
          if (isGroup) readActions(child, action as? DefaultActionGroup, loader)
        }
        "reference" -> parent?.let { group ->
          val ref = child.getAttribute("ref")
          manager.getAction(ref)?.let { group.add(it) } ?: groupAdditions.add { manager.getAction(ref)?.let { group.add(it) } }
        }
        "separator" -> parent?.addSeparator()
      }
    }
  }
}
