// Stand-in for the host IDE's API of package com.intellij.openapi.project, written from this project's calls.
package com.intellij.openapi.project

import com.intellij.openapi.actionSystem.AnAction

/** The stand-in never indexes, so every action may run at any time. */
interface DumbAware

abstract class DumbAwareAction(text: String? = null) : AnAction(text), DumbAware
