// Stand-in for the host IDE's API of package com.intellij.openapi.project, written from this project's calls.
package com.intellij.openapi.project

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.MessageBus
import java.nio.file.Files
import java.nio.file.Path

/** A project is a folder; persisted state lives as JSON files under its .idea folder. */
class Project(val basePath: Path, private val serviceClasses: Set<String> = emptySet()) : ComponentManager {
  val name: String get() = basePath.fileName.toString()
  val locationHash: String get() = name + "." + Integer.toHexString(basePath.toString().hashCode())
  val baseDir: VirtualFile get() = LocalFileSystem.getInstance().findFileByPath(basePath.toString())!!
  var isDisposed = false
  val messageBus = MessageBus()
  private val services = linkedMapOf<Class<*>, Any>()
  private val mapper = jacksonObjectMapper()

  @Synchronized
  override fun <T : Any> getService(serviceClass: Class<T>): T {
    services[serviceClass]?.let { return serviceClass.cast(it) }
    require(serviceClass.isAnnotationPresent(Service::class.java) || serviceClass.name in serviceClasses) { "not a service: ${serviceClass.name}" }
    val ctor = serviceClass.declaredConstructors.first()
    ctor.isAccessible = true
    val service = when {
      ctor.parameterCount == 0 -> ctor.newInstance()
      ctor.parameterTypes[0] == kotlinx.coroutines.CoroutineScope::class.java -> ctor.newInstance(ApplicationManager.getApplication().coroutineScope)
      else -> ctor.newInstance(this)
    }
    services[serviceClass] = service
    load(service)
    return serviceClass.cast(service)
  }

  private fun storageFile(service: Any): Pair<Path, String>? {
    val state = service.javaClass.getAnnotation(State::class.java) ?: return null
    val spec = state.storages.firstOrNull()?.value ?: "other.xml"
    val file = if (spec == "\$WORKSPACE_FILE\$") "workspace" else spec.substringBeforeLast('.')
    return basePath.resolve(".idea").resolve("$file.json") to state.name
  }

  @Suppress("UNCHECKED_CAST")
  private fun load(service: Any) {
    if (service !is SimplePersistentStateComponent<*>) return
    val (file, name) = storageFile(service) ?: return
    if (!Files.exists(file)) return
    val saved = mapper.readValue<Map<String, Map<String, Any?>>>(file.toFile())[name] ?: return
    val fresh = service.state.javaClass.getDeclaredConstructor().newInstance() as BaseState
    fresh.loadFrom(saved)
    (service as SimplePersistentStateComponent<BaseState>).loadState(fresh)
  }

  /** Saves every loaded state component; returns the files written. */
  fun save(): List<Path> {
    val byFile = linkedMapOf<Path, MutableMap<String, Any?>>()
    for (service in services.values) {
      if (service !is SimplePersistentStateComponent<*>) continue
      val (file, name) = storageFile(service) ?: continue
      val all = byFile.getOrPut(file) {
        if (Files.exists(file)) mapper.readValue<MutableMap<String, Any?>>(file.toFile()) else linkedMapOf()
      }
      all[name] = service.state.toMap()
    }
    for ((file, content) in byFile) {
      Files.createDirectories(file.parent)
      mapper.writerWithDefaultPrettyPrinter().writeValue(file.toFile(), content)
    }
    return byFile.keys.toList()
  }

  fun loadedStates(): Map<String, Map<String, Any?>> = services.values.filterIsInstance<SimplePersistentStateComponent<*>>()
    .associate { (storageFile(it)?.second ?: it.javaClass.simpleName) to it.state.toMap() }
}
