// Stand-in for the host IDE's API of package com.intellij.openapi.components, written from this project's calls.
package com.intellij.openapi.components

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Imitates the IDE's service and state annotations, stored-state classes and service lookup.
 */
@Target(AnnotationTarget.CLASS)
annotation class Service(vararg val value: Level = []) {
  enum class Level { APP, PROJECT }
}

@Target(AnnotationTarget.CLASS)
annotation class State(val name: String, val storages: Array<Storage> = [])

annotation class Storage(val value: String = "")

/** State whose properties are kept by name, so that the stand-in can save and load them as JSON. */
abstract class BaseState {
  val values = linkedMapOf<String, Any?>()
  private val types = linkedMapOf<String, Class<*>>()

  protected fun <T : Enum<T>> enum(defaultValue: T): PropertyDelegateProvider<BaseState, ReadWriteProperty<BaseState, T>> =
    stored(defaultValue, defaultValue.declaringJavaClass)

  protected fun string(defaultValue: String?): PropertyDelegateProvider<BaseState, ReadWriteProperty<BaseState, String?>> =
    stored(defaultValue, String::class.java)

  private fun <T> stored(defaultValue: T, type: Class<*>) = PropertyDelegateProvider<BaseState, ReadWriteProperty<BaseState, T>> { _, property ->
    values[property.name] = defaultValue
    types[property.name] = type
    object : ReadWriteProperty<BaseState, T> {
      @Suppress("UNCHECKED_CAST")
      override fun getValue(thisRef: BaseState, property: KProperty<*>): T = values[property.name] as T
      override fun setValue(thisRef: BaseState, property: KProperty<*>, value: T) { values[property.name] = value }
    }
  }

  fun toMap(): Map<String, Any?> = values.mapValues { (_, v) -> if (v is Enum<*>) v.name else v }

  fun loadFrom(map: Map<String, Any?>) {
    for ((name, raw) in map) {
      val type = types[name] ?: continue
      @Suppress("UNCHECKED_CAST")
      values[name] = if (raw != null && type.isEnum) type.enumConstants.first { (it as Enum<*>).name == raw } else raw
    }
  }
}

object StoragePathMacros {
  const val WORKSPACE_FILE = "\$WORKSPACE_FILE\$"
}

/** A component whose state the stand-in saves as JSON under <project>/.idea/ on exit and hands back at start. */
interface PersistentStateComponent<T : Any> {
  fun getState(): T?
  fun loadState(state: T)
}

/**
 * Unlike the IDE's class, this one does not implement PersistentStateComponent, so it has no
 * getState.
 */
abstract class SimplePersistentStateComponent<T : BaseState>(initialState: T) {
  var state: T = initialState
    private set

  open fun loadState(state: T) {
    this.state = state
  }
}

interface ComponentManager {
  fun <T : Any> getService(serviceClass: Class<T>): T
}

inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)

/**
 * Here the service comes straight from getService, without the asynchronous service loading the
 * IDE does.
 */
suspend inline fun <reified T : Any> ComponentManager.serviceAsync(): T = getService(T::class.java)

/** An application service. */
inline fun <reified T : Any> service(): T = com.intellij.openapi.application.ApplicationManager.getApplication().getService(T::class.java)
suspend inline fun <reified T : Any> serviceAsync(): T = com.intellij.openapi.application.ApplicationManager.getApplication().getService(T::class.java)
