// Stand-in for the host IDE's API of package com.intellij.jupyter.core.jupyter.actions, written from this project's calls.
package com.intellij.jupyter.core.jupyter.actions

/** Where an action puts a new cell: above or below the selected one. */
enum class ActionDestination { UP, DOWN }
