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
import com.intellij.openapi.components.PersistentStateComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import java.nio.file.Path

/** A project is a folder; persisted state lives as JSON files under its .idea folder. */
class Project(val basePath: Path, private val serviceClasses: Set<String> = emptySet(),
              private val serviceImplementations: Map<String, String> = emptyMap()) : ComponentManager {
  val name: String get() = basePath.fileName.toString()
  val locationHash: String get() = name + "." + Integer.toHexString(basePath.toString().hashCode())
  /**
   * The `!!` throws when the folder is not found, whereas the IDE's deprecated getBaseDir may give
   * null.
   */
  val baseDir: VirtualFile get() = LocalFileSystem.getInstance().findFileByPath(basePath.toString())!!
  var isDisposed = false
  val messageBus = MessageBus()
  private val services = linkedMapOf<Class<*>, Any>()
  private val mapper = jacksonObjectMapper()
  /** The scope handed to services that take one; cancelled when the project closes. */
  val serviceScope = CoroutineScope(SupervisorJob() + ServiceDispatcher)

  /** Runs the services' coroutines on the default threads and counts the ones running, so the launcher can wait for them. */
  object ServiceDispatcher : kotlinx.coroutines.CoroutineDispatcher() {
    val running = java.util.concurrent.atomic.AtomicInteger()
    override fun dispatch(context: kotlin.coroutines.CoroutineContext, block: Runnable) {
      running.incrementAndGet()
      Dispatchers.Default.dispatch(context) { try { block.run() } finally { running.decrementAndGet() } }
    }
  }

  @Synchronized
  override fun <T : Any> getService(serviceClass: Class<T>): T {
    services[serviceClass]?.let { return serviceClass.cast(it) }
    val implementation = serviceImplementations[serviceClass.name]?.let { Class.forName(it) } ?: serviceClass
    require(implementation.isAnnotationPresent(Service::class.java) || implementation.name in serviceClasses) { "not a service: ${serviceClass.name}" }
    val ctor = implementation.declaredConstructors.first()
    ctor.isAccessible = true
    val service = ctor.newInstance(*ctor.parameterTypes.map { if (it == CoroutineScope::class.java) serviceScope else this }.toTypedArray())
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

  /** The state class T of a PersistentStateComponent<T>. */
  private fun stateType(service: PersistentStateComponent<*>): java.lang.reflect.Type =
    generateSequence<Class<*>>(service.javaClass) { it.superclass }.flatMap { it.genericInterfaces.asSequence() }
      .filterIsInstance<java.lang.reflect.ParameterizedType>().first { it.rawType == PersistentStateComponent::class.java }.actualTypeArguments[0]

  @Suppress("UNCHECKED_CAST")
  private fun load(service: Any) {
    if (service is PersistentStateComponent<*>) {
      val (file, name) = storageFile(service) ?: return
      // With no saved file the component gets no call at all, whereas the IDE calls its
      // noStateLoaded() in that case.
      if (!Files.exists(file)) return
      val saved = mapper.readTree(file.toFile())[name] ?: return
      (service as PersistentStateComponent<Any>).loadState(mapper.convertValue(saved, mapper.typeFactory.constructType(stateType(service))))
      return
    }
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
    // Nothing is saved on its own here: state reaches disk only when this is called, whereas the
    // IDE saves settings itself, for example on exit.
    val byFile = linkedMapOf<Path, MutableMap<String, Any?>>()
    for (service in services.values) {
      val state = when (service) {
        is SimplePersistentStateComponent<*> -> service.state.toMap()
        is PersistentStateComponent<*> -> service.getState()
        else -> continue
      }
      val (file, name) = storageFile(service) ?: continue
      val all = byFile.getOrPut(file) {
        if (Files.exists(file)) mapper.readValue<MutableMap<String, Any?>>(file.toFile()) else linkedMapOf()
      }
      all[name] = state
    }
    for ((file, content) in byFile) {
      Files.createDirectories(file.parent)
      mapper.writerWithDefaultPrettyPrinter().writeValue(file.toFile(), content)
    }
    return byFile.keys.toList()
  }

  /** Closes the project: cancels the services' scope. */
  fun dispose() {
    isDisposed = true
    // Services that implement Disposable are left undisposed here, whereas the IDE disposes them
    // when the project closes.
    serviceScope.cancel()
  }

  fun loadedStates(): Map<String, Map<String, Any?>> = services.values.filterIsInstance<SimplePersistentStateComponent<*>>()
    .associate { (storageFile(it)?.second ?: it.javaClass.simpleName) to it.state.toMap() }
}
