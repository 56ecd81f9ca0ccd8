// Stand-in for the host IDE's API of package com.intellij.internal.statistic.beans, written from this project's calls.
package com.intellij.internal.statistic.beans

data class MetricEvent(val eventId: String, val data: Map<String, Any?>) {
  override fun toString() = "$eventId ${data.entries.joinToString(", ", "{", "}")}"
}
