/*
 * Reports one project-level metric about the workspace context: how many tables it holds, how many
 * distinct data sources those tables come from, and how many files it has. The metric is recorded
 * as one event from the same group that getGroup returns.
 */
package com.intellij.dataspell.impl.toolwindow.fus

import com.intellij.dataspell.impl.data.DataSpellWorkspaceContextService
import com.intellij.internal.statistic.beans.MetricEvent
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.EventId3
import com.intellij.internal.statistic.service.fus.collectors.ProjectUsagesCollector
import com.intellij.openapi.project.Project

internal class DataToolwindowUsageCollector : ProjectUsagesCollector() {
    override fun getGroup(): EventLogGroup {
        return Util.GROUP
    }

    override fun getMetrics(project: Project): Set<MetricEvent> {
        val context = DataSpellWorkspaceContextService.getInstance(project)
        val tables = context.tables
        val numberOfTables = tables.size
        // Tables are deduplicated by dataSourceUniqueId through a set. For example, three tables
        // with ids A, A and B give 2, and an empty table list gives 0.
        val numberOfDataSources: Int = tables.mapTo(HashSet()) { it.dataSourceUniqueId }.size
        val numberOfFiles = context.files.size

        // The argument order must match the field order registered in WORKSPACE_CONTEXT: tables,
        // then data sources, then files.
        return setOf(Util.WORKSPACE_CONTEXT.metric(numberOfTables, numberOfDataSources, numberOfFiles))
    }

    private object Util {
        val GROUP: EventLogGroup = EventLogGroup("data.toolwindow", 2)
        
        val WORKSPACE_CONTEXT: EventId3<Int, Int, Int> = GROUP.registerEvent("workspace.context", EventFields.Int("number_of_tables"), EventFields.Int("number_of_data_sources"), EventFields.Int("number_of_files"))
    }
}
