// Stand-in for the host IDE's API of package com.intellij.ui.dsl.gridLayout, written from this project's calls.
package com.intellij.ui.dsl.gridLayout

data class UnscaledGaps(val top: Int = 0, val left: Int = 0, val bottom: Int = 0, val right: Int = 0)
