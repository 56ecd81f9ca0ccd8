// Stand-in for the host IDE's API of package com.intellij.internal.statistic.eventLog.events, written from this project's calls.
package com.intellij.internal.statistic.eventLog.events

import com.intellij.internal.statistic.beans.MetricEvent
import com.intellij.internal.statistic.eventLog.EventLogGroup

class EventField<T>(val name: String)

object EventFields {
  @JvmStatic fun Int(name: String): EventField<Int> = EventField(name)
}

class EventId3<A, B, C>(val group: EventLogGroup, val eventId: String, val a: EventField<A>, val b: EventField<B>, val c: EventField<C>) {
  fun metric(a: A, b: B, c: C): MetricEvent = MetricEvent(eventId, linkedMapOf(this.a.name to a, this.b.name to b, this.c.name to c))
}
