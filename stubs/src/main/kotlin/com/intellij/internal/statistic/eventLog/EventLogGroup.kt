// Stand-in for the host IDE's API of package com.intellij.internal.statistic.eventLog, written from this project's calls.
// The usage statistics: a logged event is printed as "usage: <group> <event> {field=value, ...}".
package com.intellij.internal.statistic.eventLog

import com.intellij.internal.statistic.eventLog.events.EventField
import com.intellij.internal.statistic.eventLog.events.EventPair

class EventLogGroup(val id: String, val version: Int) {
  fun registerVarargEvent(eventId: String, vararg fields: EventField<*>) = VarargEventId(this, eventId, fields.toList())
  fun <T> registerEvent(eventId: String, field: EventField<T>) = EventId1(this, eventId, field)
  fun <A, B, C> registerEvent(eventId: String, a: EventField<A>, b: EventField<B>, c: EventField<C>) =
    com.intellij.internal.statistic.eventLog.events.EventId3(this, eventId, a, b, c)

  /**
   * Prints the event; the IDE instead records it in its usage statistics log.
   */
  internal fun log(eventId: String, pairs: List<EventPair<*>>) =
    println("usage: $id $eventId " + pairs.joinToString(", ", "{", "}") { "${it.field.name}=${it.field.report(it.value)}" })
}

class VarargEventId(private val group: EventLogGroup, private val eventId: String, private val fields: List<EventField<*>>) {
  fun log(vararg pairs: EventPair<*>) {
    pairs.firstOrNull { it.field !in fields }?.let { error("field ${it.field.name} is not registered for $eventId") }
    group.log(eventId, pairs.toList())
  }
}

class EventId1<T>(private val group: EventLogGroup, private val eventId: String, private val field: EventField<T>) {
  fun log(value: T) = group.log(eventId, listOf(field.with(value)))
}
