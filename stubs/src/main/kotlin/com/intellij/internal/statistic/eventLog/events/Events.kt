// Stand-in for the host IDE's API of package com.intellij.internal.statistic.eventLog.events (three-field events), written from this project's calls.
package com.intellij.internal.statistic.eventLog.events

import com.intellij.internal.statistic.beans.MetricEvent
import com.intellij.internal.statistic.eventLog.EventLogGroup

class EventId3<A, B, C>(val group: EventLogGroup, val eventId: String, val a: EventField<A>, val b: EventField<B>, val c: EventField<C>) {
  /** A state the collector reports: the fields' values as they are sent. */
  fun metric(a: A, b: B, c: C): MetricEvent =
    MetricEvent(eventId, linkedMapOf(this.a.name to this.a.report(a), this.b.name to this.b.report(b), this.c.name to this.c.report(c)))
}
