// Stand-in for the host IDE's API of package com.intellij.openapi.project, written from this project's calls.
package com.intellij.openapi.project

import com.intellij.openapi.actionSystem.AnAction
import javax.swing.Icon

/** Marks what may run while indexes are built; the stand-in never builds indexes. */
interface DumbAware

abstract class DumbAwareAction(text: String? = null, description: String? = null, icon: Icon? = null) : AnAction(text, description, icon), DumbAware
