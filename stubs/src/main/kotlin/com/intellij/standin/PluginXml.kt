// Stand-in for the host IDE's plug-in loading: reads META-INF/plugin.xml from the class path and registers what it declares.
package com.intellij.standin

import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationGroupManager
import com.intellij.openapi.extensions.ExtensionBean
import com.intellij.openapi.extensions.ExtensionsArea
import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

class ActionEntry(val id: String, val text: String?, val isGroup: Boolean)

/** A listener class of an application or project message bus topic (an interface name). */
class ListenerEntry(val topic: String, val className: String, val isProject: Boolean)

class PluginDescriptor {
  val projectServices = linkedSetOf<String>()
  val actions = mutableListOf<ActionEntry>()
  val registryKeys = linkedMapOf<String, String>()
  val listeners = mutableListOf<ListenerEntry>()

  companion object {
    private val IMPLEMENTATION = listOf("implementation", "implementationClass", "instance", "serviceImplementation", "factoryClass")

    /** Reads every plugin.xml on the class path and registers its declarations. */
    fun load(loader: ClassLoader = PluginDescriptor::class.java.classLoader): PluginDescriptor {
      ExtensionsArea.clear()
      NotificationGroupManager.getInstance().groups.clear()
      val result = PluginDescriptor()
      for (url in loader.getResources("META-INF/plugin.xml")) {
        val root = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }.documentElement
        for (extensions in root.children("extensions")) {
          val ns = extensions.getAttribute("defaultNs").ifEmpty { "com.intellij" }
          for (ext in extensions.children()) result.register(ns, ext, loader)
        }
        for (actions in root.children("actions")) result.readActions(actions)
        for (kind in listOf("applicationListeners", "projectListeners")) for (group in root.children(kind)) for (l in group.children("listener")) {
          result.listeners.add(ListenerEntry(l.getAttribute("topic"), l.getAttribute("class"), kind == "projectListeners"))
        }
      }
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
      "projectService" -> projectServices.add(attributes.getValue("serviceImplementation"))
      "registryKey" -> registryKeys[attributes.getValue("key")] = attributes["defaultValue"] ?: ""
      else -> {
        val className = IMPLEMENTATION.firstNotNullOfOrNull { attributes[it] }
        ExtensionsArea.register("$ns.${ext.tagName}", ExtensionBean(attributes) {
          val cls = loader.loadClass(className ?: error("no implementation class in <${ext.tagName}>"))
          runCatching { cls.getField("INSTANCE").get(null) }.getOrNull() ?: cls.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        })
      }
    }
  }

  private fun readActions(element: Element) {
    for (child in element.children()) {
      when (child.tagName) {
        "action" -> actions.add(ActionEntry(child.getAttribute("id"), child.getAttribute("text").ifEmpty { null }, false))
        "group" -> {
          actions.add(ActionEntry(child.getAttribute("id"), child.getAttribute("text").ifEmpty { null }, true))
          readActions(child)
        }
      }
    }
  }
}
