// Stand-in for the host IDE's API of package com.intellij.internal.statistic.eventLog, written from this project's calls.
package com.intellij.internal.statistic.eventLog

import com.intellij.internal.statistic.beans.MetricEvent
import com.intellij.internal.statistic.eventLog.events.EventField
import com.intellij.internal.statistic.eventLog.events.EventId3

/** A group of usage events; the stand-in records nothing and sends nothing, it only names them. */
class EventLogGroup(val id: String, val version: Int) {
  fun <A, B, C> registerEvent(eventId: String, a: EventField<A>, b: EventField<B>, c: EventField<C>): EventId3<A, B, C> = EventId3(this, eventId, a, b, c)
}
