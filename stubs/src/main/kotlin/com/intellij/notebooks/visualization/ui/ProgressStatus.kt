// Stand-in for the host IDE's API of package com.intellij.notebooks.visualization.ui, written from this project's calls.
package com.intellij.notebooks.visualization.ui

enum class ProgressStatus { QUEUED, RUNNING, STOPPED_OK, STOPPED_ERROR, CANCELLED }

/** A cell's last execution: its status (null before any run). */
data class ExecutionStatus(val status: ProgressStatus? = null)
