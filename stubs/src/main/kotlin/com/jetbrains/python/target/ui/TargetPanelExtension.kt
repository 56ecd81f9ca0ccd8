// Stand-in for the host IDE's API of package com.jetbrains.python.target.ui, written from this project's calls.
package com.jetbrains.python.target.ui

import com.intellij.ui.dsl.builder.Panel
import com.jetbrains.python.target.PyTargetAwareAdditionalData

/** Adds fields to the interpreter page of a target and applies them. */
interface TargetPanelExtension {
  fun extendDialogPanelWithOptionalFields(panel: Panel)
  fun applyToAdditionalData(pyTargetAwareAdditionalData: PyTargetAwareAdditionalData)
  fun applyToTargetConfiguration()
}
