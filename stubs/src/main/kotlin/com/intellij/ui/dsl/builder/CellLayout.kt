// Stand-in for the host IDE's API of package com.intellij.ui.dsl.builder (cell alignment), written from this project's calls.
package com.intellij.ui.dsl.builder


enum class AlignX { LEFT, CENTER, RIGHT, FILL }

