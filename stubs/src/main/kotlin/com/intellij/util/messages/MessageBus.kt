// Stand-in for the host IDE's API of package com.intellij.util.messages, written from this project's calls.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

class Topic<L : Any>(val displayName: String, val listenerClass: Class<L>)

/** Listeners by topic; a publisher calls every subscribed listener in turn. */
class MessageBus {
  private val subscribers = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

  fun connect(): MessageBusConnection = MessageBusConnection(this)

  fun connect(parent: Disposable): MessageBusConnection = connect().also { Disposer.register(parent, it) }

  fun connect(scope: CoroutineScope): MessageBusConnection =
    connect().also { c -> scope.coroutineContext[Job]?.invokeOnCompletion { c.disconnect() } }

  internal fun add(topic: Topic<*>, handler: Any) = subscribers.add(topic to handler)
  /**
   * Drops every subscription of this handler object on any topic, including ones made through
   * other connections, whereas the host's disconnect removes only its own connection's
   * subscriptions.
   */
  internal fun remove(handler: Any) = subscribers.removeIf { it.second === handler }

  @Suppress("UNCHECKED_CAST")
  fun <L : Any> syncPublisher(topic: Topic<L>): L =
    Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
      if (method.declaringClass == Any::class.java) return@newProxyInstance null
      subscribers.filter { it.first === topic }.forEach { method.invoke(it.second, *(args ?: arrayOf())) }
      null
    } as L
}

class MessageBusConnection internal constructor(private val bus: MessageBus) : Disposable {
  private val handlers = mutableListOf<Any>()

  fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
    handlers.add(handler)
    bus.add(topic, handler)
  }

  fun disconnect() = handlers.forEach { bus.remove(it) }

  override fun dispose() = disconnect()
}
