// Stand-in for the host IDE's API of package com.intellij.jupyter.core.fus, written from this project's calls.
package com.intellij.jupyter.core.fus

import com.intellij.internal.statistic.eventLog.events.EventFields

/** The notebook fields the host's collector shares. */
object JupyterFeaturesCollector {
  val versionField = EventFields.String("version")
  val notebookSizeField = EventFields.Int("notebook_size")
  val cellCountField = EventFields.Int("cell_count")
  val cellCodeCountField = EventFields.Int("cell_code_count")
  val cellMarkdownCountField = EventFields.Int("cell_markdown_count")
  val cellSqlCountField = EventFields.Int("cell_sql_count")
  val cellWithTagsCountField = EventFields.Int("cell_with_tags_count")
}
