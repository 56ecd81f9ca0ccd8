// Stand-in for the host's Data Wrangler plug-in API of package com.intellij.dataWrangler.impl.action, written from this project's calls.
package com.intellij.dataWrangler.impl.action

import com.intellij.dataWrangler.DW_SESSION
import com.intellij.openapi.actionSystem.AnActionEvent

/** A session action is enabled while its session has steps. */
fun setDataWranglerActionState(e: AnActionEvent) {
  e.presentation.isEnabledAndVisible = e.getData(DW_SESSION)?.transformationStepsManager?.transformationsList?.isNotEmpty() == true
}
