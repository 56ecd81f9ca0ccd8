// Stand-in for the host IDE's API of package com.intellij.jupyter.core.jupyter.actions, written from this project's calls.
package com.intellij.jupyter.core.jupyter.actions

enum class ActionDestination { UP, DOWN }
