/*
 * Reports one usage-statistics event per project describing its workspace context: the number of
 * tables, the number of distinct data sources those tables come from, and the number of files.
 * getMetrics reads the context service on every call and fills the single event registered in the
 * nested Util group.
 */
package com.intellij.dataspell.impl.toolwindow.fus

import com.intellij.dataspell.impl.data.DataSpellWorkspaceContextService
import com.intellij.internal.statistic.beans.MetricEvent
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventId3
import com.intellij.internal.statistic.service.fus.collectors.ProjectUsagesCollector
import com.intellij.openapi.project.Project

class DataToolwindowUsageCollector : ProjectUsagesCollector() {
  override fun getGroup(): EventLogGroup {
    return Util.GROUP
  }

  override fun getMetrics(project: Project): Set<MetricEvent> {
    val context = DataSpellWorkspaceContextService.getInstance(project)
    val numberOfTables = context.tables.size
    // Distinct sources are counted by collecting ids into a set, so three tables from two sources
    // give 2.
    val numberOfDataSources = context.tables.mapTo(HashSet()) { it.dataSourceUniqueId }.size
    val numberOfFiles = context.files.size
    return setOf(Util.WORKSPACE_CONTEXT.metric(numberOfTables, numberOfDataSources, numberOfFiles))
  }

  private object Util {
    val GROUP: EventLogGroup = EventLogGroup("data.toolwindow", 2)
    val WORKSPACE_CONTEXT: EventId3<Int?, Int?, Int?> = GROUP.registerEvent(
      "workspace.context",
      EventFields.Int("number_of_tables"),
      EventFields.Int("number_of_data_sources"),
      EventFields.Int("number_of_files")
    )
  }
}
