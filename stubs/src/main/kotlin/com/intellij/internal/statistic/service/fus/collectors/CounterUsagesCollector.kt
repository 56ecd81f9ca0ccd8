// Stand-in for the host IDE's API of package com.intellij.internal.statistic.service.fus.collectors, written from this project's calls.
package com.intellij.internal.statistic.service.fus.collectors

import com.intellij.internal.statistic.eventLog.EventLogGroup

abstract class CounterUsagesCollector {
  abstract fun getGroup(): EventLogGroup
}
