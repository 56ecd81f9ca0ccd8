// Stand-in for the host IDE's API of package com.intellij.internal.statistic.service.fus.collectors, written from this project's calls.
package com.intellij.internal.statistic.service.fus.collectors

import com.intellij.internal.statistic.beans.MetricEvent
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.openapi.project.Project

abstract class ProjectUsagesCollector {
  abstract fun getGroup(): EventLogGroup
  abstract fun getMetrics(project: Project): Set<MetricEvent>
}
