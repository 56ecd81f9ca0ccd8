// Stand-in for the host IDE's plug-in loading: reads META-INF/plugin.xml from the class path and registers what it declares.
package com.intellij.standin

import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationGroupManager
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.extensions.ExtensionBean
import com.intellij.openapi.extensions.ExtensionsArea
import org.w3c.dom.Element
import java.util.ResourceBundle
import javax.xml.parsers.DocumentBuilderFactory

class ActionEntry(val id: String, val text: String?, val isGroup: Boolean)

class PluginDescriptor {
  val projectServices = linkedSetOf<String>()
  val actions = mutableListOf<ActionEntry>()
  val registryKeys = linkedMapOf<String, String>()

  companion object {
    private val IMPLEMENTATION = listOf("implementation", "implementationClass", "instance", "serviceImplementation", "factoryClass")

    /** Reads every plugin.xml on the class path and registers its declarations. */
    fun load(loader: ClassLoader = PluginDescriptor::class.java.classLoader): PluginDescriptor {
      ExtensionsArea.clear()
      ActionManager.getInstance().clear()
      NotificationGroupManager.getInstance().groups.clear()
      val result = PluginDescriptor()
      for (url in loader.getResources("META-INF/plugin.xml")) {
        val root = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }.documentElement
        for (extensions in root.children("extensions")) {
          val ns = extensions.getAttribute("defaultNs").ifEmpty { "com.intellij" }
          for (ext in extensions.children()) result.register(ns, ext, loader)
        }
        for (actions in root.children("actions")) result.readActions(actions, actions.getAttribute("resource-bundle").ifEmpty { null }?.let { ResourceBundle.getBundle(it, java.util.Locale.ROOT, loader) }, loader)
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
          runCatching { cls.getField("INSTANCE").get(null) }.getOrNull() ?: cls.getDeclaredConstructor().newInstance()
        })
      }
    }
  }

  /** Actions and groups: the text is the attribute or the bundle's "action.<id>.text"; ActionManager makes the class on first use. */
  private fun readActions(element: Element, bundle: ResourceBundle?, loader: ClassLoader) {
    for (child in element.children()) {
      if (child.tagName != "action" && child.tagName != "group") continue
      val id = child.getAttribute("id")
      val key = "${if (child.tagName == "group") "group" else "action"}.$id.text"
      val text = child.getAttribute("text").ifEmpty { null } ?: bundle?.takeIf { it.containsKey(key) }?.getString(key)
      actions.add(ActionEntry(id, text, child.tagName == "group"))
      child.getAttribute("class").ifEmpty { null }?.let { className ->
        ActionManager.getInstance().register(id) {
          val ctor = loader.loadClass(className).getDeclaredConstructor().apply { isAccessible = true }
          (ctor.newInstance() as AnAction).also { if (it.templatePresentation.text == null) it.templatePresentation.text = text }
        }
      }
      if (child.tagName == "group") readActions(child, bundle, loader)
    }
  }
}
