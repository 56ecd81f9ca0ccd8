// Stand-in for the host IDE's API of package com.intellij.notebooks.visualization.outputs.statistic, written from this project's calls.
package com.intellij.notebooks.visualization.outputs.statistic

enum class NotebookOutputKeyType { LETS_PLOT }
