// Stand-in for the host IDE's API of package com.intellij.internal.statistic.eventLog.events, written from this project's calls.
package com.intellij.internal.statistic.eventLog.events

import com.intellij.lang.Language

/** A field of an event; [report] is the value as it is sent. */
open class EventField<T>(val name: String, private val rule: (T) -> Any? = { it }) {
  infix fun with(value: T) = EventPair(this, value)
  fun report(value: Any?): Any? = @Suppress("UNCHECKED_CAST") rule(value as T)
}

class EventPair<T>(val field: EventField<T>, val value: T)

object EventFields {
  @JvmField val Language = EventField<Language?>("lang") { it?.id }

  /** Sent rounded to a power of two (0 stays 0). */
  @JvmStatic fun RoundedInt(name: String) = EventField<Int>(name) { v -> if (v <= 0) 0 else Integer.highestOneBit(v).let { if (v - it >= it / 2 && it > 1) it * 2 else it } }

  /** Sent as the greatest bound not above the value. */
  @JvmStatic fun BoundedInt(name: String, bounds: IntArray) = EventField<Int>(name) { v -> bounds.lastOrNull { it <= v } ?: bounds.first() }

  @JvmStatic fun <T : Enum<*>> Enum(name: String, @Suppress("UNUSED_PARAMETER") type: Class<T>) = EventField<T>(name) { it.name }
  inline fun <reified T : Enum<*>> Enum(name: String) = Enum(name, T::class.java)

  @JvmStatic fun Class(name: String) = EventField<Class<*>>(name) { it.simpleName }

  @JvmStatic fun String(name: String) = EventField<String>(name)
  @JvmStatic fun Int(name: String) = EventField<Int>(name)
}
