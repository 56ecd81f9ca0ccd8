// Stand-in for the host IDE's API of package com.intellij.openapi.ui, written from this project's calls.
package com.intellij.openapi.ui

import com.intellij.ui.dsl.builder.Binding
import javax.swing.JPanel

/** The panel a UI DSL builder makes, with the bindings its rows declared. */
class DialogPanel : JPanel() {
  val bindings = mutableListOf<Binding>()
  fun isModified() = bindings.any { it.isModified() }
  fun apply() = bindings.forEach { it.apply() }
  fun reset() = bindings.forEach { it.reset() }
}
